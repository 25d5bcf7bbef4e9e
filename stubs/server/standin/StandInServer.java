// Stand-in servers for what the app reaches over HTTPS and can't be had here: the app's web API
// (WebApiStandIn) and AWS Cognito Identity and SNS (AwsStandIn). One HTTPS server on
// 127.0.0.1:443 answers for every host name in stubs/hosts, by the request's Host header.
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class StandInServer extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    public final WebApiStandIn webApi = new WebApiStandIn();
    public final AwsStandIn aws = new AwsStandIn();

    /**
     * Serves on 127.0.0.1:443 with the build's certificate (the system property standin.keystore).
     */
    public static StandInServer start() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        StandInServer standIn = new StandInServer();
        standIn.server.useHttps(tls.getSocketFactory(), false);
        standIn.server.setDispatcher(standIn);
        standIn.server.start(InetAddress.getByName("127.0.0.1"), 443);
        return standIn;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String host = request.getHeader("Host");
        if (host == null) host = request.getHeader(":authority");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String body = request.getBody().readUtf8();
        switch (host) {
            case "push-api.example":
            case "app-api.example":
                return webApi.answer(request.getPath(), form(body));
            // Only the ap-northeast-1 Cognito and SNS hosts are answered, and a request for any
            // other region falls through to the 404 below, unlike AWS, which serves those services
            // in many regions.
            case "cognito-identity.ap-northeast-1.amazonaws.com":
                return aws.cognito(request.getHeader("X-Amz-Target"), body);
            case "sns.ap-northeast-1.amazonaws.com":
                return aws.sns(form(body));
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return fields;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
