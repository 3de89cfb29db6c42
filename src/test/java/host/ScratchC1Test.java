package host;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchC1Test {
    @Test
    public void probe() throws Exception {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://auth-server.example/api/auth/login").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write("{}".getBytes()); }
            System.out.println("CODE " + c.getResponseCode());
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
}
