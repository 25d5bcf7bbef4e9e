// Stand-in for AWS Cognito Identity (GetId, GetCredentialsForIdentity) and SNS
// (CreatePlatformEndpoint, SetEndpointAttributes) as the AWS Android SDK speaks them: it keeps the
// identities it hands out and the platform endpoints per device token.
package standin;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class AwsStandIn {
    // endpoint ARN -> its attributes (Token, Enabled, CustomUserData)
    public final Map<String, Map<String, String>> endpoints = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, String> identities = Collections.synchronizedMap(new HashMap<>());

    MockResponse cognito(String target, String body) {
        try {
            JSONObject request = new JSONObject(body);
            JSONObject answer = new JSONObject();
            // GetId accepts any IdentityPoolId here, unlike Cognito, which answers
            // ResourceNotFoundException for an identity pool that does not exist.
            if ("AWSCognitoIdentityService.GetId".equals(target)) {
                String id = "ap-northeast-1:" + UUID.randomUUID();
                identities.put(id, request.getString("IdentityPoolId"));
                answer.put("IdentityId", id);
            } else if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target)
                    && identities.containsKey(request.optString("IdentityId"))) {
                answer.put("IdentityId", request.getString("IdentityId"));
                answer.put("Credentials", new JSONObject()
                        .put("AccessKeyId", "ASIA" + UUID.randomUUID().toString().substring(0, 8))
                        .put("SecretKey", UUID.randomUUID().toString())
                        .put("SessionToken", UUID.randomUUID().toString())
                        .put("Expiration", System.currentTimeMillis() / 1000 + 3600));
            } else {
                return new MockResponse().setResponseCode(400).setHeader("Content-Type", "application/x-amz-json-1.1")
                        .setBody("{\"__type\":\"ResourceNotFoundException\",\"message\":\"Identity not found\"}");
            }
            return new MockResponse().setHeader("Content-Type", "application/x-amz-json-1.1").setBody(answer.toString());
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    /**
     * SNS requests are answered here without any signature check, unlike SNS, which rejects a
     * request whose signature is missing or wrong.
     */
    MockResponse sns(Map<String, String> form) {
        String action = form.getOrDefault("Action", "");
        if (action.equals("CreatePlatformEndpoint")) {
            String token = form.getOrDefault("Token", "");
            if (token.isEmpty()) {
                return error(400, "InvalidParameter", "Invalid parameter: Token Reason: must not be empty");
            }
            Map<String, String> wanted = attributes(form);
            wanted.put("Token", token);
            wanted.putIfAbsent("Enabled", "true");
            if (form.containsKey("CustomUserData")) wanted.put("CustomUserData", form.get("CustomUserData"));
            synchronized (endpoints) {
                for (Map.Entry<String, Map<String, String>> e : endpoints.entrySet()) {
                    if (!token.equals(e.getValue().get("Token"))) continue;
                    if (!e.getValue().equals(wanted)) {
                        return error(400, "InvalidParameter", "Invalid parameter: Token Reason: Endpoint " + e.getKey()
                                + " already exists with the same Token, but different attributes.");
                    }
                    return createResult(e.getKey());
                }
                // The endpoint ARN is built from whatever PlatformApplicationArn is sent, even an
                // empty one, unlike SNS, which rejects a platform application that does not exist.
                String arn = form.getOrDefault("PlatformApplicationArn", "").replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
                endpoints.put(arn, wanted);
                return createResult(arn);
            }
        } else if (action.equals("SetEndpointAttributes")) {
            Map<String, String> stored = endpoints.get(form.getOrDefault("EndpointArn", ""));
            if (stored == null) {
                return error(404, "NotFound", "Endpoint does not exist");
            }
            stored.putAll(attributes(form));
            return new MockResponse().setHeader("Content-Type", "text/xml").setBody(
                    "<SetEndpointAttributesResponse><ResponseMetadata><RequestId>" + UUID.randomUUID()
                            + "</RequestId></ResponseMetadata></SetEndpointAttributesResponse>");
        }
        return error(400, "InvalidAction", "Unknown action " + action);
    }

    // Attributes.entry.N.key / Attributes.entry.N.value
    private static Map<String, String> attributes(Map<String, String> form) {
        Map<String, String> attributes = new HashMap<>();
        for (int n = 1; form.containsKey("Attributes.entry." + n + ".key"); n++) {
            attributes.put(form.get("Attributes.entry." + n + ".key"), form.get("Attributes.entry." + n + ".value"));
        }
        return attributes;
    }

    private static MockResponse createResult(String arn) {
        return new MockResponse().setHeader("Content-Type", "text/xml").setBody(
                "<CreatePlatformEndpointResponse><CreatePlatformEndpointResult><EndpointArn>" + arn
                        + "</EndpointArn></CreatePlatformEndpointResult></CreatePlatformEndpointResponse>");
    }

    private static MockResponse error(int status, String code, String message) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "text/xml").setBody(
                "<ErrorResponse><Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + message
                        + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }
}
