/*
 * Posts the current NKPhoto's full-size and small image bytes as one multipart/form-data POST to
 * the parent's URL, sending the session cookie with it. send() writes the parent's leading
 * boundary message, then a part for each image headed by setPhotoMessage, then reads the response
 * body as a string. onPostExecute hands that string to the listener from setListerner, so a
 * listener must be set before the request completes.
 */
package jp.co.bradalix.whatifcamera;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 
 * 
 *HttpMultipartRequestを継承、写真をmultipartで送信するためのクラス
 *
 */
public class HttpMultipartRequestWithPhoto extends HttpMultipartRequest{

	/**
	 * Receives the result in onPostExecute, and is called there without a null check.
	 */
	private onHttpMultipartRequestWithPhotoListener m_Listerner;

	/**
	 * コンストラクタ
	 * @param url アップロード先URL
	 * @param postData POSTデータ
	 */
    public HttpMultipartRequestWithPhoto(String url, List<NameValuePair> postData) {
        super(url,postData);
    }
    
    
    /**
     * Callback for the string given to onPostExecute.
     */
    public interface onHttpMultipartRequestWithPhotoListener {
    	void photoPostDone(String result);
    }
    
    /**
     * callback登録
     * @param listener
     */
    public void setListerner(onHttpMultipartRequestWithPhotoListener listener)
    {
    	m_Listerner = listener;
    }
    

    @Override
    /**
     * 送信処理
     * @return NKTools.convertInputStream2String(conn.getInputStream())　postレスポンス
     */
    public String send() {
    	// Stays null when any step below throws, so failures reach the caller as a null result.
    	String res = null;
        URLConnection conn = null;
        try {

        		NKTools.log("send url=" + m_Url);
        	    // Closing delimiter: CRLF, "--", boundary, "--", CRLF.
        	    String endBoundary = "\r\n--" + BOUNDARY + "--\r\n";
            	conn = new URL(m_Url).openConnection();
                // 20 seconds to connect; no read timeout is set, so a slow response can block.
                conn.setConnectTimeout(20000);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                conn.setRequestProperty("User-Agent", "Android");
                // Session id comes from the parent's m_strCookie, sent under the name CAKEPHP.
                conn.setRequestProperty("Cookie","CAKEPHP=" + m_strCookie);
                ((HttpURLConnection) conn).setRequestMethod("POST");
                conn.connect();
                NKTools.log("connected");

                OutputStream os = conn.getOutputStream();

                 os.write(createBoundaryMessage().getBytes());

                 //original Photo
                 os.write(setPhotoMessage("data[Photo][photo]", NKPhoto.getInstance().getName()).getBytes());
                 os.write(NKPhoto.getInstance().getPhoto());
                 // A line break ends the photo part; the closing delimiter comes after the last part.
                 os.write("\r\n".getBytes());
                 NKTools.log("p filelength=" + NKPhoto.getInstance().getPhoto().length);
                 
                 //small photo
                 os.write(setPhotoMessage("data[Photo][sphoto]", NKPhoto.getInstance().getName()).getBytes());
                 os.write(NKPhoto.getInstance().getSPhoto());
                 os.write(endBoundary.getBytes());
                 
                os.write(endBoundary.getBytes());

                 os.flush();
                 os.close();

                 // Reading the input stream after the body is closed is what fetches the server's
                 // reply.
                 res =  NKTools.convertInputStream2String(conn.getInputStream());
                 NKTools.log("send end");
            } catch (Exception e) {
                   NKTools.log("send Exception");
                   NKTools.log(e.getMessage());

            } finally {
                // Runs on success and on failure.
                if (conn != null) ((HttpURLConnection) conn).disconnect();
            }
        return res;
    }

    /**
     * 写真を添付する形式にする
     * @param strFieldName file位置
     * @param strFileName ファイル名
     * 
     */
    protected String setPhotoMessage(String strFieldName, String strFileName) {
        // Builds the part header: boundary line, Content-Disposition with the given field name,
        // and Content-Type, ending with a blank line before the raw bytes.
        StringBuffer res = new StringBuffer("--");
        res.append(BOUNDARY).append("\r\n");
        // The MIME subtype is the text after the last dot, so "a.b.jpg" gives "image/jpg", and a
        // name with no dot gives "image/" plus the whole name.
        String[] fileChunks = strFileName.split("\\.");
        String fileType =  "image/" + fileChunks[fileChunks.length -1] ;
        // The filename sent is always "photo"; strFileName only sets the content type.
        res.append("Content-Disposition: form-data; name=\"").append(strFieldName).append("\"; filename=\"")
                .append("photo").append("\"\r\n")
                .append("Content-Type: ").append(fileType).append("\r\n\r\n");
        return res.toString();
    }

    @Override
    protected void onPostExecute(String result) {
    	m_Listerner.photoPostDone(result);
     }
}
