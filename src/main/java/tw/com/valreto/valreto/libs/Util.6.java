package tw.com.valreto.valreto.libs;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.models.AlbumModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.ServerURL;

public class Util {

    /**
     * Fetches one page of cloud album data from Instagram, Google Photos or Picasa and hands the
     * result to the delegate on the UI thread.
     */
    public static class ajaxAsyncCloudAlbum extends AsyncTask<String, Integer, ajaxResponse> {
        public AsyncResponse delegate = null;

        public ajaxAsyncCloudAlbum(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        // params[0]: access token, params[1]: source ("Google" or Instagram otherwise)
        @Override
        protected ajaxResponse doInBackground(String... params) {
            // Both state and code stay -1 until set. State 0 means a 200 response with a body, 1
            // means any other status, and 2 means an exception was thrown.
            ajaxResponse response = new ajaxResponse("", -1, -1);
            try {
                String source = params[1];
                URL url;
                HttpURLConnection connection;
                if (!source.equals("Google")) {
                    // --- Instagram
                    if (AppInfo.InstagramNextURL.length() == 0) {
                        if (!AppInfo.InstagramNewApi) {
                            url = new URL("https://api.instagram.com/v1/users/self/media/recent/?access_token=" + params[0]);
                        } else {
                            url = new URL("https://graph.instagram.com/me/media?fields=id,caption,media_type,media_url,children.media_url&access_token="
                                    + params[0]);
                        }
                    } else {
                        url = new URL(AppInfo.InstagramNextURL);
                    }
                    connection = (HttpURLConnection) url.openConnection();
                } else if (AppInfo.useGooglePhotoApi) {
                    // --- Google Photos
                    if (AppInfo.GoogleNextPagination.length() == 0) {
                        if (AppInfo.GoogleAutoBackCover.length() == 0) {
                            url = new URL("https://photoslibrary.googleapis.com/v1/mediaItems?pageSize=100");
                        } else {
                            url = new URL("https://photoslibrary.googleapis.com/v1/albums?pageSize=50");
                        }
                    } else {
                        url = new URL("https://photoslibrary.googleapis.com/v1/albums?pageSize=50&pageToken="
                                + AppInfo.GoogleNextPagination);
                    }
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Authorization", "Bearer " + params[0]);
                } else {
                    // --- Picasa
                    url = new URL("https://picasaweb.google.com/data/feed/api/user/default?kind=album&deprecation-extension=true");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("GData-Version", "3");
                    // The Picasa feed takes the token under the "OAuth" scheme and needs
                    // GData-Version 3, while the Photos Library API above takes it under "Bearer".
                    connection.setRequestProperty("Authorization", "OAuth " + params[0]);
                }
                try {
                    connection.setConnectTimeout(AppInfo.normalTimeout);
                    // getResponseCode sends the request, so every header must be set before this
                    // line.
                    response.code = connection.getResponseCode();
                    InputStream stream;
                    if (200 != response.code) {
                        response.state = 1;
                        response.response = "Connection error: " + connection.getResponseCode() + " "
                                + connection.getResponseMessage();
                        stream = null;
                    } else {
                        stream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        StringBuilder builder = new StringBuilder();
                        try {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                                // Line breaks are kept here, while ajaxAsync joins the lines with
                                // nothing between them.
                                builder.append("\n");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        response.state = 0;
                        response.response = builder.toString();
                        // Only responses from the mediaItems listing get the "GOOGLECOVER" marker
                        // appended, so the receiver can tell them apart from album listings that
                        // share this task.
                        if (url.toString().contains("https://photoslibrary.googleapis.com/v1/mediaItems")) {
                            response.response = response.response + "GOOGLECOVER";
                        }
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } catch (Exception e) {
                response.state = 2;
                response.response = "Connection exception: " + e;
            }
            return response;
        }

        @Override
        protected void onPostExecute(ajaxResponse response) {
            // This runs on the UI thread, and the delegate must be non-null.
            delegate.processFinish(response);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            delegate.processOnProgress(progress[0]);
        }

        public interface AsyncResponse {
            void processFinish(ajaxResponse response);

            void processOnProgress(int percent);
        }
    }

    public static class downloadParam {
        String borderPath;
        String fullPath;

        public downloadParam(String borderPath, String fullPath) {
            this.borderPath = borderPath;
            this.fullPath = fullPath;
        }
    }

    /**
     * Downloads the file at borderPath to fullPath, reporting percent progress when the size is
     * known.
     */
    public static class getBitmapFromURL extends AsyncTask<downloadParam, Integer, Boolean> {
        public AsyncResponse delegate = null;

        public getBitmapFromURL(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Boolean doInBackground(downloadParam... params) {
            try {
                String borderPath = params[0].borderPath;
                File borderDir = new File(AppInfo.appPath + "/borderDB");
                String fullPath = params[0].fullPath;
                File outputFile = new File(fullPath);
                // Files go under appPath/borderDB. If that folder neither exists nor can be
                // created, nothing is downloaded and the task still returns true.
                if (borderDir.exists() || borderDir.mkdirs()) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(borderPath).openConnection();
                    try {
                        connection.setDoInput(true);
                        connection.connect();
                        int contentLength = connection.getContentLength();
                        InputStream inputStream = connection.getInputStream();
                        try {
                            // A failure here is only logged. The FileOutputStream below still
                            // creates the file, or truncates it if it exists.
                            outputFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        FileOutputStream outputStream = new FileOutputStream(outputFile);
                        byte[] buffer = new byte[10240];
                        long downloaded = 0L;
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            downloaded += (long) read;
                            if (contentLength > 0) {
                                // Progress is published only when the server sends a content
                                // length. For example, 5120 of 20480 bytes gives 25.
                                publishProgress((int) (100L * downloaded / contentLength));
                            }
                            outputStream.write(buffer, 0, read);
                        }
                        inputStream.close();
                        outputStream.close();
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                // Only IOException maps to false. Other exceptions propagate out of the task.
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            delegate.processOnProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            delegate.processFinish(success);
        }

        public interface AsyncResponse {
            void processFinish(boolean success);

            void processOnProgress(int percent);
        }
    }

    public static class resizeOutParams {
        public int width;
        public int height;
        public String URL;
        public boolean valid;

        public resizeOutParams(int width, int height, String url, boolean valid) {
            this.width = width;
            this.height = height;
            URL = url;
            this.valid = valid;
        }
    }

    public interface timeoutCallback {
        void runCallback();
    }

    /**
     * The response text, a result state (0, 1 or 2, or -1 if unset) and the HTTP status code.
     */
    public static class ajaxResponse {
        public String response = "";
        public int state;
        public int code;

        public ajaxResponse(String response, int state, int code) {
            this.response = response;
            this.state = state;
            this.code = code;
        }
    }

    /**
     * The file map may contain "uri", "field", "type" and "name" entries and may be null when no
     * file is sent.
     */
    public static class ajaxArgs {
        String url;
        Map<String, String> params;
        Map<String, String> file;
        int type;

        public ajaxArgs(String url, Map<String, String> params, Map<String, String> file, int type) {
            this.url = url;
            this.params = params;
            this.file = file;
            this.type = type;
        }
    }

    /**
     * Sends a POST or GET to url, either form-encoded for the Instagram token exchange or
     * multipart with an optional file, and returns the body as one string.
     */
    public static class ajaxAsync extends AsyncTask<ajaxArgs, Integer, ajaxResponse> {
        public AsyncResponse delegate = null;

        public ajaxAsync(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected ajaxResponse doInBackground(ajaxArgs... args) {
            String query = "";
            ajaxResponse response = new ajaxResponse("", -1, -1);
            // The boundary is the current time in milliseconds between five asterisks, for example
            // "*****12345*****". It must not occur inside any part body.
            String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
            String url = args[0].url;
            Map<String, String> params = args[0].params;
            // Every request except the Instagram token exchange gets the stored user token ("US"
            // if none is stored). This runs outside the try block, so params must be non-null for
            // those URLs or the task throws instead of returning state 2.
            if (!url.equals("https://api.instagram.com/oauth/access_token")) {
                params.put("token", Main.localStorage.getString("userToken", "US"));
            }
            Map<String, String> file = args[0].file;
            boolean hasFile = file != null;
            String fieldName;
            String contentType;
            String fileUri;
            String fileName;
            if (hasFile) {
                // The field name defaults to "image" and the content type to "image/jpeg".
                fieldName = file.get("field") == null ? "image" : file.get("field");
                contentType = file.get("type") == null ? "image/jpeg" : file.get("type");
                fileUri = file.get("uri");
                if (file.containsKey("name")) {
                    fileName = file.get("name");
                } else {
                    // With no "name" entry, the file name is the last path segment, so
                    // "/a/b/c.jpg" gives "c.jpg". A "uri" entry is then required.
                    String[] parts = fileUri.split("/");
                    fileName = parts[parts.length - 1];
                }
            } else {
                fileName = "";
                fieldName = "";
                contentType = "";
                fileUri = "";
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setConnectTimeout(AppInfo.normalTimeout);
                    // Type 0 uses the normal read timeout. Any other type uses the upload timeout.
                    if (args[0].type == 0) {
                        connection.setReadTimeout(AppInfo.normalTimeout);
                    } else {
                        connection.setReadTimeout(AppInfo.uploadTimeout);
                    }
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    // A chunk length of 0 selects the default chunk size, so the body is streamed
                    // rather than buffered whole before sending.
                    connection.setChunkedStreamingMode(0);
                    // Only graph.instagram.com access_token URLs are sent as GET. Everything else
                    // is POST.
                    connection.setRequestMethod(url.contains("https://graph.instagram.com/access_token?grant_type")
                            ? "GET" : "POST");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("User-Agent",
                            "Android Multipart HTTP Client 1.0");
                    InputStream stream = null;
                    DataOutputStream outputStream;
                    FileInputStream fileStream = null;
                    if (url.equals("https://api.instagram.com/oauth/access_token")) {
                        // --- Form url-encoded body
                        connection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
                        connection.setRequestProperty("charset", "utf-8");
                        if (params != null) {
                            for (String key : params.keySet()) {
                                String encodedKey = URLEncoder.encode(key, "UTF-8");
                                query = query + encodedKey + "="
                                        + URLEncoder.encode(params.get(encodedKey),
                                        "UTF-8") + "&";
                            }
                            // This drops the trailing "&", so "a=1&b=2&" becomes "a=1&b=2". An
                            // empty map leaves query empty, and substring then throws, which ends
                            // as state 2.
                            byte[] bytes = query.substring(0, query.length() - 1).getBytes();
                            connection.setRequestProperty("Content-Length",
                                    Integer.toString(bytes.length));
                            outputStream = new DataOutputStream(connection.getOutputStream());
                            outputStream.write(bytes);
                        } else {
                            outputStream = null;
                        }
                    } else {
                        // --- Multipart body
                        connection.setRequestProperty("Content-Type",
                                "multipart/form-data; boundary=" + boundary);
                        outputStream = new DataOutputStream(connection.getOutputStream());
                        if (hasFile) {
                            File uploadFile = new File(fileUri);
                            fileStream = new FileInputStream(uploadFile);
                            outputStream.writeBytes("--" + boundary + "\r\n");
                            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName
                                    + "\"; filename=\"" + fileName + "\"\r\n");
                            outputStream.writeBytes("Content-Type: " + contentType + "\r\n");
                            outputStream.writeBytes(new StringBuilder()
                                    .append("Content-Transfer-Encoding: binary").append("\r\n")
                                    .toString());
                            outputStream.writeBytes("\r\n");
                            // An empty file gives a zero-size buffer, and read then returns 0, so
                            // the loop is skipped and the division below never sees zero.
                            long totalBytes = fileStream.available();
                            long maxBufferSize = 10240;
                            int bufferSize = (int) Math.min(totalBytes, maxBufferSize);
                            byte[] buffer = new byte[bufferSize];
                            long bytesRead = fileStream.read(buffer, 0, bufferSize);
                            while (bytesRead > 0L) {
                                outputStream.write(buffer, 0, bufferSize);
                                long remaining = fileStream.available();
                                bufferSize = (int) Math.min(remaining, maxBufferSize);
                                bytesRead = fileStream.read(buffer, 0, bufferSize);
                                // Progress is reported from the bytes remaining before the latest
                                // read. For example, with 25600 bytes total and 15360 remaining
                                // after the first chunk, (25600 - 15360) * 100 / 25600 = 40.
                                publishProgress((int) ((totalBytes - remaining) * 100L / totalBytes));
                            }
                            outputStream.writeBytes("\r\n");
                        }
                        // Each text field is its own part, sent as text/plain with a UTF-8 value.
                        for (String key : params.keySet()) {
                            String value = params.get(key);
                            outputStream.writeBytes("--" + boundary + "\r\n");
                            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key
                                    + "\"\r\n");
                            outputStream.writeBytes(new StringBuilder()
                                    .append("Content-Type: text/plain").append("\r\n").toString());
                            outputStream.writeBytes("\r\n");
                            outputStream.write(value.getBytes(Charset.forName("utf-8")));
                            outputStream.writeBytes("\r\n");
                        }
                        // The closing delimiter has a trailing "--" and must come after every
                        // part.
                        outputStream.writeBytes("--" + boundary + "--\r\n");
                    }
                    int responseCode = connection.getResponseCode();
                    response.code = responseCode;
                    if (200 != response.code) {
                        response.state = 1;
                        response.response = "Connection error: "
                                + connection.getResponseCode() + " "
                                + connection.getResponseMessage();
                    } else {
                        stream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        StringBuilder builder = new StringBuilder();
                        try {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        response.state = 0;
                        response.response = builder.toString();
                        if (hasFile) {
                            fileStream.close();
                        }
                    }
                    if (stream != null) {
                        stream.close();
                    }
                    outputStream.flush();
                    outputStream.close();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } catch (Exception e) {
                response.state = 2;
                response.response = "Connection exception: " + e;
            }
            // Logging covers failures as well as successes, but never the four configuration URLs
            // listed here.
            if (AppInfo.logServerResponse && (!url.equals(ServerURL.GET_APP_CAPS)
                    && !url.equals(ServerURL.FRAME_CONFIG) && !url.equals(ServerURL.GET_CATEGORY)
                    && !url.equals(ServerURL.GET_PRODUCT_CONTENT))) {
                Util.updateLog(url);
                Util.updateLog(response.response);
            }
            return response;
        }

        @Override
        protected void onPostExecute(ajaxResponse response) {
            delegate.processFinish(response);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            delegate.processOnProgress(progress[0]);
        }

        /**
         * The unchecked cast lets any Throwable escape without being declared.
         */
        private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
            throw (T) thrown;
        }

        public interface AsyncResponse {
            void processFinish(ajaxResponse response);

            void processOnProgress(int percent);
        }
    }

    public interface ajaxCallback {
        void complete();

        void error(int errorType);

        void onProgress(int percent);

        void success(String data);

        void timeout(int timeoutType);
    }

    public static class customArgs {
        /**
         * The four-argument constructor leaves this false.
         */
        boolean googlePhotoRecursive = false;
        int uriIndex;
        String bucketID;
        int position;
        int updateNum;

        public customArgs(int uriIndex, String bucketID, int position, int updateNum) {
            this.uriIndex = uriIndex;
            this.bucketID = bucketID;
            this.position = position;
            this.updateNum = updateNum;
        }

        public customArgs(int uriIndex, String bucketID, int position, int updateNum, boolean googlePhotoRecursive) {
            this.uriIndex = uriIndex;
            this.bucketID = bucketID;
            this.position = position;
            this.updateNum = updateNum;
            this.googlePhotoRecursive = googlePhotoRecursive;
        }
    }

    public static class getImage extends AsyncTask<customArgs, Void, AlbumModel.Photo[]> {

        public interface AsyncResponse {
            void processFinish(AlbumModel.Photo[] result);
        }
        /**
         * This receives the resulting photo array when the task finishes.
         */
        public AsyncResponse delegate = null;

        public getImage(AsyncResponse delegate) {
            this.delegate = delegate;
        }
    }
}
