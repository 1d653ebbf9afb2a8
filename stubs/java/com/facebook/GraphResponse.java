// Stand-in for the Facebook SDK (com.facebook.GraphResponse): the answer to a GraphRequest.
package com.facebook;

public class GraphResponse {
}
