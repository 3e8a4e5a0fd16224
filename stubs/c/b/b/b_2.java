// Stand-in for the HTTP networking library's request: a form POST whose answer is parsed as JSON.
package c.b.b;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class b_2 {
    private final String url;
    private final Map<String, String> params;
    private final f_2 priority;

    private b_2(k builder) {
        url = builder.url;
        params = builder.params;
        priority = builder.priority;
    }

    public void a(c.b.f.g_2 listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(() -> {
            try {
                JSONObject response = new JSONObject(post());
                main.post(() -> listener.a(response));
            } catch (Exception e) {
                c.b.d.a_2 error = new c.b.d.a_2(e);
                main.post(() -> listener.a(error));
            }
        });
        worker.setPriority(priority == f_2.HIGH ? Thread.MAX_PRIORITY : Thread.NORM_PRIORITY);
        worker.start();
    }

    private String post() throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new java.io.IOException("HTTP " + code);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public static class k {
        private final String url;
        private final Map<String, String> params = new LinkedHashMap<>();
        private String tag;
        private f_2 priority = f_2.MEDIUM;

        public k(String url) {
            this.url = url;
        }

        public k a(String key, String value) {
            params.put(key, value);
            return this;
        }

        /**
         * The tag is only stored on the builder and never reaches the request, so it has no effect
         * here, whereas the library uses a request's tag to find and cancel it.
         */
        public k a(String tag) {
            this.tag = tag;
            return this;
        }

        public k a(f_2 priority) {
            this.priority = priority;
            return this;
        }

        public b_2 a() {
            return new b_2(this);
        }
    }
}
