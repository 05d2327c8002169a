package care;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Face framing for the care camera page: finds the main face in a camera frame and answers where
 * it is, in fractions of the frame, so the page can centre it.
 */
public final class CareFramer {
    // Frames are scaled down to at most this width before detection.
    private static final int MAX_WIDTH = 320;

    private CareFramer() {
    }

    /** dataUrl is "data:image/...;base64,..."; the answer is a JSON string. */
    public static String frame(String dataUrl) {
        try {
            int comma = dataUrl.indexOf(',');
            if (!dataUrl.startsWith("data:image/") || comma < 0 || !dataUrl.substring(0, comma).endsWith(";base64")) {
                return "{\"supported\":true,\"face\":false,\"error\":\"formato\"}";
            }
            byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (decoded == null) {
                return "{\"supported\":true,\"face\":false,\"error\":\"imagen\"}";
            }
            int width = Math.min(MAX_WIDTH, decoded.getWidth());
            // FaceDetector needs an even width and RGB_565.
            width -= width % 2;
            int height = Math.max(1, decoded.getHeight() * width / Math.max(1, decoded.getWidth()));
            if (width < 2) {
                return "{\"supported\":true,\"face\":false}";
            }
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true).copy(Bitmap.Config.RGB_565, false);
            FaceDetector.Face[] faces = new FaceDetector.Face[1];
            int found = new FaceDetector(width, height, 1).findFaces(scaled, faces);
            JSONObject answer = new JSONObject().put("supported", true).put("face", found > 0 && faces[0] != null);
            if (found > 0 && faces[0] != null) {
                PointF middle = new PointF();
                faces[0].getMidPoint(middle);
                answer.put("x", middle.x / width).put("y", middle.y / height)
                        .put("size", faces[0].eyesDistance() * 3 / width)
                        .put("confidence", faces[0].confidence());
            }
            return answer.toString();
        } catch (IllegalArgumentException | JSONException | OutOfMemoryError failed) {
            return "{\"supported\":true,\"face\":false,\"error\":\"imagen\"}";
        }
    }
}
