/*
 * Fetches remote files into the app's private internal storage and reads saved JSON back from
 * storage or bundled assets. A typical path starts with fetchDataFromUrl or fetchAniDataFromUrl,
 * which read a link out of a JSON document. doDownloadSeat then fetches that link with progress
 * callbacks and writes it through writeFile, unzipped when the URL ends in zip. loadSkinMetaData
 * or loadAnimationData parse the saved file by the same name. The shared instance keeps the
 * context from the first getInstance call and ignores later arguments, and the network methods
 * block on I/O, so they must run off the main thread.
 */
package com.brirafen.gd.Helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.brirafen.gd.utils.ZipUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelper {

    private static final String TAG = "DownloadHelper";

    private static DownloadHelper ourInstance = null;

    /**
     * Used to reach the files directory and the assets; it lives as long as the shared instance.
     */
    private Context mContext;

    public static DownloadHelper getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new DownloadHelper(context);
        }
        return ourInstance;
    }

    private DownloadHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Reads the whole response into memory one byte at a time and writes it unchanged, with no
     * type check and no progress reports. Connection and read errors propagate to the caller.
     */
    public void doDownload(String downUrl, String saveName) throws Exception {
        Log.e(TAG, "파일 다운로드 : " + downUrl);
        URL urlF = new URL(downUrl);
        URLConnection conn = urlF.openConnection();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try (InputStream is = conn.getInputStream(); BufferedInputStream bufferedInputStream = new BufferedInputStream(is)) {
            int current;

            while ((current = bufferedInputStream.read()) != -1) {
                byteArrayOutputStream.write((byte) current);
            }
        }

        writeFile(byteArrayOutputStream.toByteArray(), saveName);
    }

    /**
     * Classifies by the text after the last dot. A URL ending in seat.ZIP gives "ZIP", a query
     * suffix such as .zip?v=2 gives "", and a null or dotless string gives an error message rather
     * than "".
     */
    public String getFileType(String downUrl) {
        if (downUrl == null || !downUrl.contains(".")) {
            return "잘못된 URL입니다.";
        }
        // Get the substring after the last occurrence of '.'
        String fileType = downUrl.substring(downUrl.lastIndexOf(".") + 1).toLowerCase();
        // Determine the file type based on the substring
        switch (fileType) {
            case "json":
                return "JSON";
            case "zip":
                return "ZIP";
            default:
                return "";
        }
    }

    public void doDownloadSeat(String downUrl, String saveName, DownloadCallback callback) throws Exception {
        Log.e(TAG, "파일 다운로드 시작 : " + downUrl);
        Log.d(TAG, "save file name : " + saveName);

        URL urlF = new URL(downUrl);
        URLConnection conn = urlF.openConnection();

        // 파일 크기를 미리 알 수 있는 경우 (서버에서 Content-Length 헤더를 제공해야 함)
        long fileSize = conn.getContentLengthLong();

        // getContentLengthLong returns -1 when the length header is missing, and in that case the
        // method returns without downloading, writing or calling back.
        if (fileSize <= 0) {
            Log.e(TAG, "파일 크기를 알 수 없음");

            return;
        }

        if (fileSize <= 0) {
            Log.e(TAG, "파일 크기를 알 수 없음");
            return;
        }

        Log.d(TAG, String.format("파일 크기: %.2f MB", (double) fileSize / (1024 * 1024)));

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try (InputStream is = conn.getInputStream(); BufferedInputStream bufferedInputStream = new BufferedInputStream(is)) {

            int current;
            // Bytes counted toward the percentage: 524288 read of a 2097152-byte file gives 524288
            // * 100 / 2097152 = 25, and the 100L keeps the product in long arithmetic.
            int totalBytesRead = 0;
            byte[] buffer = new byte[1024];
            long lastProgressTime = System.currentTimeMillis();
            while ((current = bufferedInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, current);
                totalBytesRead += current;

                // 진행률 계산
                int progress = (int) ((totalBytesRead * 100L) / fileSize);

                long currentTime = System.currentTimeMillis();

                // Progress is sent at most once every 100 ms, so a fast download may never report
                // 100, or may report nothing at all before onComplete.
                if ((currentTime - lastProgressTime) >= 100) { // 0.1초에 한번씩만 진행률을 알린다
                    // 진행률 콜백 호출
                    if (callback != null) {
                        callback.onProgress(progress);
                    }
                    lastProgressTime = currentTime;
                }
            }
        }

        // 확장자 확인
        if (getFileType(downUrl).equalsIgnoreCase("ZIP")) {
            // The archive is expanded in memory by ZipUtils, and the resulting bytes are saved
            // under saveName.
            Log.e(TAG, "This is a ZIP file.");
            writeFile(ZipUtils.unzipToBytes(byteArrayOutputStream.toByteArray()), saveName);
        } else if (getFileType(downUrl).equalsIgnoreCase("JSON")) {
            Log.e(TAG, "This is a JSON file.");
            writeFile(byteArrayOutputStream.toByteArray(), saveName);
        } else {
            // Any other type is logged and not saved, yet onComplete below still runs.
            Log.e(TAG, "This is a unsupported file type.");
        }

        if (callback != null) {
            callback.onComplete();
        }

        Log.e(TAG, "파일 다운로드 완료!");
    }


    // URL에서 JSON태그에서 animationLink 가져오는 함수
    public String fetchAniDataFromUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();

        // Lines are joined without newlines, which JSON parsing tolerates, and the bytes are
        // decoded with the default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            // Assuming the response is in JSON format and needs to extract "animationLink" from it
            JSONObject jsonObject = new JSONObject(result.toString());
            return jsonObject.getString("animationLink");
        } catch (JSONException e) {
            // A body that is not JSON, or that lacks the key, ends here and yields "", while
            // connection failures still throw IOException.
            e.printStackTrace();
            return "";
        }
    }

    // URL에서 JSON태그에서 seatLink 가져오는 함수
    public String fetchDataFromUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            // Assuming the response is in JSON format and needs to extract "seatLink" from it
            JSONObject jsonObject = new JSONObject(result.toString());
            // Same flow as fetchAniDataFromUrl, reading the seatLink key instead.
            return jsonObject.getString("seatLink");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     *
     * @param jsonData - 데이터
     * @param saveFileName - 파일 이름
     */
    public void writeFile(byte[] jsonData, String saveFileName) {
        Log.d("test", "create " + saveFileName + " file.");
        // MODE_PRIVATE replaces any existing file of that name. Write errors are printed only, so
        // callers are not told when the file is missing or partial.
        try (FileOutputStream fos = mContext.openFileOutput(saveFileName, Context.MODE_PRIVATE)) { // 내부저장소, 다른앱 접근 불가
            fos.write(jsonData);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 내부 파일에서 애니메이션 정보를 가져온다.
     *
     * @param skinFileName 애니메이션 파일명
     * @return 애니메이션 데이터 객체
     */
    public JSONObject loadAnimationData(String skinFileName) {
        JSONObject anidata = null;
        // 파일에서 데이터를 읽기
        File skinFile = new File(mContext.getFilesDir(), skinFileName); // make file
        // A missing file gives null. A read or parse failure also gives null, because anidata
        // stays unset when the catch runs.
        if (skinFile.exists()) {

            BufferedReader bufferedReader = null;

            try {
                bufferedReader = new BufferedReader(new FileReader(skinFile));
                StringBuffer jsonData = new StringBuffer();

                String line;

                while((line=bufferedReader.readLine())!=null){
                    jsonData.append(line);
                }

                anidata = new JSONObject(jsonData.toString()); // byte -> string 바꿔서 전달
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                // Closed in finally so that the reader is released whether parsing succeeded or
                // not.
                try {
                    if(bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return null;
        }
        return anidata;
    }

    /**
     * Asset에서 스킨 파일을 가져온다., 잘못된 데이터 예외
     * @param assetFileName 에셋 경로, 파일명
     * @return JSONObject 객체
     */
    public JSONObject loadSkinMetaDataFromAssets(String assetFileName) {
        JSONObject skinData = null;
        // 파일에서 데이터를 읽기
        AssetManager assetManager = mContext.getAssets();
        try {
            // assets 폴더에 위치한 파일을 엽니다.
            InputStream inputStream = assetManager.open(assetFileName);
            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            // JSON 문자열을 객체로 파싱합니다.
            String jsonData = new String(buffer, "UTF-8");

            // Malformed JSON returns null; an I/O failure also ends in null because skinData is
            // never set.
            try {
                skinData = new JSONObject(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();

        }
        return skinData;
    }


    /**
     * 내부 파일에서 스킨 파일을 가져온다.
     *
     * @param skinFileName 스킨 파일명
     * @return 스킨파일 객체
     */
    public JSONObject loadSkinMetaData(String skinFileName) {
        JSONObject skinData = null;
        // 파일에서 데이터를 읽기
        File skinFile = new File(mContext.getFilesDir(), skinFileName); // make file
        // Same read-and-parse path as loadAnimationData, with the same null result for a missing,
        // unreadable or malformed file.
        if (skinFile.exists()) {

            BufferedReader bufferedReader = null;

            try {
                bufferedReader = new BufferedReader(new FileReader(skinFile));
                StringBuffer jsonData = new StringBuffer();

                String line;

                while((line=bufferedReader.readLine())!=null){
                    jsonData.append(line);
                }

                skinData = new JSONObject(jsonData.toString()); // byte -> string 바꿔서 전달
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if(bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return null;
        }
        return skinData;
    }


    /**
     * True only when the file existed in the files directory and was deleted; a missing file gives
     * false.
     */
    public boolean removeLocalVersion(String path) {
        File fileReferenceToDelete = new File(mContext.getFilesDir(), path);

        if (fileReferenceToDelete.exists()) {
            return fileReferenceToDelete.delete();
        } else {
            return false;
        }
    }

    /**
     * 진행률 콜백 인터페이스
     */
    public interface DownloadCallback {
        /**
         * Percent of the length announced by the server, called on the thread that runs the
         * download.
         */
        void onProgress(int progress);
        /**
         * Called after the data is handled, including when the type was unsupported and nothing
         * was written.
         */
        void onComplete();
    }
}
