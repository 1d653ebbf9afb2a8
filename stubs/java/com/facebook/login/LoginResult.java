// Stand-in for the Facebook SDK (com.facebook.login.LoginResult): what a login that succeeded reports.
package com.facebook.login;

public class LoginResult {
}
