// Stand-in for Google's and Facebook's sign-in services: it hands out an access token for a named
// identity, in the forms the client receives it (Google's token endpoint answer, the Facebook login
// dialog's Bundle), and tells the sync server stand-in which identity a token stands for.
package standin;

import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ExternalSignIn {
    /** "google:token" / "facebook:token" to the identity the token was issued for. */
    private static final Map<String, String> issued = new HashMap<>();

    private ExternalSignIn() {
    }

    /** A fresh access token of the authority ("google" or "facebook") for the identity. */
    public static synchronized String issueToken(String authority, String identity) {
        String token = authority + "-" + UUID.randomUUID();
        issued.put(authority + ":" + token, identity);
        return token;
    }

    /** The identity a token was issued for, or null for a token this stand-in never issued. */
    public static synchronized String identityOf(String authority, String token) {
        return issued.get(authority + ":" + token);
    }

    /** Google's token endpoint answer for a signed-in identity. */
    public static Map<String, Object> googleTokenResponse(String identity) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("access_token", issueToken("google", identity));
        // Google's token endpoint answer also includes token_type (Bearer), which this one omits.
        // The refresh token here is never recorded, so identityOf cannot resolve it.
        response.put("expires_in", 3599);
        response.put("refresh_token", "refresh-" + UUID.randomUUID());
        return response;
    }

    /** The values the Facebook login dialog hands back for a signed-in identity. */
    public static Bundle facebookBundle(String identity) {
        Bundle values = new Bundle();
        values.putString("access_token", issueToken("facebook", identity));
        values.putString("expires_in", "5183999");
        return values;
    }
}
