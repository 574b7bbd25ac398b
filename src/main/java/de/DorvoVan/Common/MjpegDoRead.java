/*
 * Opens an MJPEG stream over HTTP or HTTPS on a background task, answers at most one 401 challenge
 * with Basic or Digest credentials, and wraps the response body in an MjpegInputStream. On success
 * onPostExecute stores the stream in the static streams map under a new integer index, reports
 * that index to the Cordova callback if there is one, and starts the stream's frame loop. Callers
 * then pass that index to the static readFrame to get the newest frame as a JPEG file in the cache
 * directory, and to close or closeAll to stop streams and delete their files. Failures reach the
 * callback as the text held in errorMsg.
 */
package de.DorvoVan.Common;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.cordova.CallbackContext;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.mentaregex.Regex;

public class MjpegDoRead extends AsyncTask<String, Void, MjpegInputStream> {
    private static final String TAG = "MjpegActivity";
    /**
     * Alphabet of 62 symbols from which randomString draws each character.
     */
    static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";	
    static SecureRandom rnd = new SecureRandom();
    /**
     * Replaced by doInBackground with a short reason such as "authfail", "image", "HTTP status N"
     * or the exception text, and sent by onPostExecute when no stream was produced.
     */
    private String errorMsg = "MJPEG request failed.";
    /**
     * Shared by every instance and by the static methods; keys are the indices handed out in
     * onPostExecute. Entries leave the map only through close or closeAll.
     */
    private static Map<Integer, MjpegInputStream> streams = new ConcurrentHashMap<Integer, MjpegInputStream>();
    /**
     * Last index handed out; it is pre-incremented, so the first stream gets 1, and indices are
     * not reused after a stream closes.
     */
    private static int streamIndex = 0;
    /**
     * Null when the ImageView constructor was used; every use of it checks for null.
     */
    private CallbackContext ctx;
    /**
     * Null when the callback constructor was used; frames are then only kept for readFrame, not
     * drawn.
     */
    private ImageView imageView;
    private String username; 
    private String password;
    private String realUrl;
    
    /**
     * Null credentials and URL become empty strings, so later concatenation and the realUrl length
     * test need no null checks.
     */
    public MjpegDoRead(ImageView imageView, String usr, String pw, String realUrl) {
    	this.imageView = imageView;   	
    	this.username = usr;
    	this.password = pw;
    	this.realUrl = realUrl;
    	
    	if (usr == null) {
    		this.username = "";
    	}
    	if (pw == null) {
    		this.password = "";
    	}
    	
    	if (realUrl == null) {
    		this.realUrl = "";
    	}
    }
    
	/**
	 * Same null handling as the ImageView constructor, but results go to the Cordova callback
	 * instead of a view.
	 */
	public MjpegDoRead(CallbackContext callbackContext, String usr, String pw, String realUrl) {
        this.ctx = callbackContext;
        this.username = usr;
        this.password = pw;
        this.realUrl = realUrl;

        if (usr == null) {
            this.username = "";
        }
        if (pw == null) {
            this.password = "";
        }

        if (realUrl == null) {
            this.realUrl = "";
        }
    }

    /**
     * Builds len characters, each picked by SecureRandom from ALPHANUMERIC; makeDigest uses 32 of
     * them as the client nonce.
     */
    public String randomString( int len ){
	   StringBuilder sb = new StringBuilder( len );
	   for( int i = 0; i < len; i++ ) 
	      sb.append( ALPHANUMERIC.charAt( rnd.nextInt(ALPHANUMERIC.length()) ) );
	   return sb.toString();
	}
	
	/**
	* @param authn WWW-Authenticate response header, used to build Authorization header
	* @param username
	* @param password
	* @param uri of the requesting resource, used for a2
	* @return String authorization header
	*/
	public String makeDigest(String authn, String username, String password, String uri) {
	   
	   // With the global flag the matcher yields the captured name and value of every key=value
	   // pair in order, so the array alternates names and values, for example realm, its value,
	   // nonce, its value; the pattern leaves out quotes and commas.
	   String[] lines = Regex.match(authn, "(\\w+)[=] ?\"?([^\",]+)\"?/g");
	   String cnonce = randomString(32);
	
	   Map<String,String> in = new HashMap<String,String>();
	   Map<String,String> kv = new HashMap<String,String>();
	   // Pairs are read two at a time; a later duplicate name overwrites an earlier one.
	   for( int i = 0; i < lines.length; i += 2 ){
	      in.put(lines[i], lines[i+1]);
	   }
	
	   kv.put("username", username);
	   kv.put("realm", in.get("realm"));
	   kv.put("qop", in.get("qop"));
	   kv.put("algorithm","MD5");
	   kv.put("uri", uri);
	   kv.put("nonce", in.get("nonce"));
	   // The nonce count stays at 1 because each call builds a fresh digest with a new cnonce.
	   kv.put("nc", "00000001");
	   kv.put("cnonce", cnonce);
	   kv.put("response", "");
	
	   // perform actual authorization digest calculation
	   String ha1 = new String(Hex.encodeHex(DigestUtils.md5(kv.get("username")+":"+kv.get("realm")+":"+password)));
	   String ha2 = new String(Hex.encodeHex(DigestUtils.md5("GET:"+kv.get("uri"))));
	   String resp = new String(Hex.encodeHex( DigestUtils.md5(ha1+":"+kv.get("nonce")+":"+kv.get("nc")+":"+cnonce+":"+kv.get("qop")+":"+ha2)));
	
	   // The uri written here must be the one the server checks, which is why doInBackground may
	   // pass the path of realUrl instead of the requested path.
	   String digest = "Digest " +
	            "username=\""+kv.get("username")+"\", " +
	            "realm=\""  + kv.get("realm") +"\", " +
	            "nonce=\"" + kv.get("nonce") + "\", "+
	            "uri=\"" + kv.get("uri") + "\", " +
	            "qop=" + kv.get("qop") +", " +
	            "nc="+kv.get("nc")+", " +
	            "cnonce=\"" + cnonce + "\", " +
	            "response=\"" + resp + "\"";       
	
	   return digest;
	}


    @Override
    protected MjpegInputStream doInBackground(String... urls) {
        android.util.Log.d(TAG, "1. Sending http request: " + urls[0]);
        try {
            HttpClient httpclient;
            int port;
            if (urls[0].startsWith("https://")) {
                httpclient = MySSLSocketFactory.getNewHttpClient();
                port = 443;
            } else {
                httpclient = new DefaultHttpClient();
                port = 80;
            }
            String uri = "/";
            HttpGet getRequest = new HttpGet(URI.create(urls[0]));
            HttpHost targetHost = null;
            try {
                URI uriObj = new URI(urls[0]);
                // The request line carries only the raw path and query, e.g. /video?res=1, while
                // the host goes into targetHost and the explicit Host header; the same string is
                // the Digest uri unless realUrl overrides it.
                uri = uriObj.getRawPath() + (uriObj.getRawQuery() != null ? "?" + uriObj.getRawQuery() : "");
                getRequest = new HttpGet(uri);
                String hostHeader = uriObj.getHost();
                if (uriObj.getPort() >=0) {
                    hostHeader += ":" + uriObj.getPort();
                    port = uriObj.getPort();
                }
                targetHost = new HttpHost(uriObj.getHost(), port, uriObj.getScheme());
                getRequest.addHeader("Host", hostHeader);
            } catch(URISyntaxException e) {

            }

            android.util.Log.d(TAG, "HTTP headers: " + getRequest.getRequestLine() + "\n" + TextUtils.join("\n", getRequest.getAllHeaders()));
            HttpResponse responseAll = httpclient.execute(targetHost, getRequest);
            int statusCode = responseAll.getStatusLine().getStatusCode();
            android.util.Log.d(TAG, "2. Request finished, status = " + responseAll.getStatusLine().getStatusCode());
            // Only a 401 triggers the credential retry; any other non-200 status falls through to
            // the status check below.
            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                // release the first response before retrying with credentials
                responseAll.getEntity().getContent().close();

                Header[] headers = responseAll.getHeaders("WWW-Authenticate");
                String digestHeader = "";
                boolean isBasic = false;
                // Any Basic challenge wins over Digest; with several Digest challenges the last
                // one is used.
                for (int i = 0; i < headers.length; i++) {
                    String current = headers[i].getValue();
                    if (current.contains("Digest")) {
                        digestHeader = current;
                    } else if (current.contains("Basic")) {
                        isBasic = true;
                    }
                }
                // Basic is also the fallback when no Digest challenge was sent; the header is
                // base64 of username:password without line breaks.
                if (isBasic || digestHeader.length() <= 0) {
                    android.util.Log.d(TAG, "Username: " + username);
                    getRequest.addHeader("Authorization", "Basic "+Base64.encodeToString((username+":"+password).getBytes(), Base64.NO_WRAP));
                } else {
                    // When realUrl is set, its path and query replace uri only in the Digest
                    // computation; the request line keeps the original path.
                    if (realUrl != null && realUrl.length() > 0) {
                        URI uriObj = new URI(realUrl);
                        uri = uriObj.getRawPath() + (uriObj.getRawQuery() != null ? "?" + uriObj.getRawQuery() : "");
                    }
                    getRequest.addHeader("Authorization", makeDigest(digestHeader, username, password, uri));
                }
                android.util.Log.d(TAG, "HTTP request with credentials: " + getRequest.getRequestLine());
                // A second 401 is reported as "authfail" with no further retry.
                responseAll = httpclient.execute(targetHost, getRequest);
                statusCode = responseAll.getStatusLine().getStatusCode();
                android.util.Log.d(TAG, "3. Re-request finished, status = " + statusCode);

                if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                    errorMsg = "authfail";
                    httpclient.getConnectionManager().shutdown();
                    return null;
                }
            }
            if (statusCode != HttpStatus.SC_OK) {
                errorMsg = "HTTP status " + statusCode;
                httpclient.getConnectionManager().shutdown();
                return null;
            }
            Header contentTypeHeader = responseAll.getEntity().getContentType();
            String contentType = contentTypeHeader != null ? contentTypeHeader.getValue() : null;
            android.util.Log.d(TAG, "Content type: " + contentType);
            // A single image/jpeg answer is a still picture rather than a stream, so it is
            // rejected with "image".
            if(contentType != null && contentType.equals("image/jpeg")) {
                errorMsg = "image";
                httpclient.getConnectionManager().shutdown();
                return null;
            }

            // The connection is left open; MjpegInputStream reads the body until it is closed.
            return new MjpegInputStream(responseAll.getEntity().getContent());

        } catch (ClientProtocolException e) {
            android.util.Log.d(TAG, "Request failed-ClientProtocolException: " + e.getMessage());
            errorMsg = "ClientProtocolException: "+e.getMessage();
        } catch (IOException e) {
            android.util.Log.d(TAG, "Request failed-IOException: " + e.getMessage());
            errorMsg = "IOException: "+e.getMessage();
        } catch (Exception e) {
            android.util.Log.d(TAG, "Request failed: " + e.getMessage());
            errorMsg = "Exception: "+e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(MjpegInputStream mis) {
        if (mis != null) {
            MjpegDoRead.streams.put(++MjpegDoRead.streamIndex, mis);
            if (this.ctx != null) {
                this.ctx.success(MjpegDoRead.streamIndex);
            }
            mis.startLoop(streamIndex, imageView);
        } else {
            if (this.ctx != null) {
                this.ctx.error(errorMsg);
            }
        }
    }

    protected void readFramesLoop() {

    }

    /**
     * Hands the newest decoded frame to the caller as a file path. Errors are "indexnotfound",
     * "ioerror" when the loop thread stopped on an exception, or "nodata" when no new frame
     * arrived since the last call.
     */
    public static void readFrame(CallbackContext ctx, int streamIndex, Activity activity) {
        MjpegInputStream mis = MjpegDoRead.streams.get(streamIndex);
        if (mis == null) {
            ctx.error("indexnotfound");
            return;
        }

        try {
            if (mis.ioError) {
                ctx.error("ioerror");
            } else if (mis.lastFrame != null) {
                File cacheDir = activity.getCacheDir();
                File outFile = File.createTempFile("mjpeg", ".jpg", cacheDir);
                FileOutputStream output = new FileOutputStream(outFile);
                output.write(mis.lastFrame);
                output.close();
                // Clearing lastFrame delivers each frame once; a second call before the next frame
                // is read gets "nodata".
                mis.lastFrame = null;

                // Only the newest file is kept per stream: the previous one is deleted once the
                // new one is written.
                if (mis.lastOutputFile != null) {
                    mis.lastOutputFile.delete();
                }
                mis.lastOutputFile = outFile;

                ctx.success(outFile.getAbsolutePath());
            } else {
                ctx.error("nodata");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            ctx.error(ex.getMessage());
        }

    }

    public static void closeAll(CallbackContext ctx) {

        // Each stream is closed in its own try block, so a failure on one does not stop the
        // others; the map is cleared after the loop.
        for (Integer index : MjpegDoRead.streams.keySet()) {
            try {
            MjpegInputStream stream = MjpegDoRead.streams.get(index);
            stream.close();
            if (stream.lastOutputFile != null) {
                stream.lastOutputFile.delete();
                stream.lastOutputFile = null;
            }
            android.util.Log.d(TAG, "MJPEG stream index " + index + " closed.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MjpegDoRead.streams.clear();
        ctx.success("MJPEG streams closed");
    }

    /**
     * Variant without a callback, called by MjpegInputStream when its ImageView is no longer
     * shown; an unknown index is only logged.
     */
    public static void close(int streamIndex) {
        MjpegInputStream mis = MjpegDoRead.streams.get(streamIndex);
        if (mis == null) {
            android.util.Log.d("MJPEG", "Stream with index " + streamIndex + " not found.");
            return;
        }
        android.util.Log.d("MJPEG", "Closing stream with index " + streamIndex);
        try {
            mis.close();
            if (mis.lastOutputFile != null) {
                mis.lastOutputFile.delete();
                mis.lastOutputFile = null;
            }
            streams.remove(streamIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same closing steps as the variant without a callback, with the outcome sent to ctx; the
     * entry is removed only if closing succeeded.
     */
    public static void close(CallbackContext ctx, int streamIndex) {
        MjpegInputStream mis = MjpegDoRead.streams.get(streamIndex);
        if (mis == null) {
            ctx.error("MJPEG stream with index " + streamIndex + " not found.");
            return;
        }
        try {
            mis.close();
            if (mis.lastOutputFile != null) {
                mis.lastOutputFile.delete();
                mis.lastOutputFile = null;
            }
            streams.remove(streamIndex);
            ctx.success("MJPEG stream closed");
        } catch (Exception e) {
            e.printStackTrace();
            ctx.error("MJPEG could not be closed: " + e.getMessage());
        }
    }
}
