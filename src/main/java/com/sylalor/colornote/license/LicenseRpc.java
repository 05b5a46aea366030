/*
 * Client for the license server's HTTP endpoints. Endpoint names are resolved against baseUri and
 * sent through the shared HttpTransport. executeChecked turns any status of 400 or more into a
 * BillingCodeException. exchangeLicense and updateLicense post JSON with the device-token header,
 * read back a JSON string holding a signed license token, and verify and decode it with
 * SignedLicenseDecoder. The product catalog is cached in a file together with an expiry time one
 * minute after it was fetched. getProductCatalog serves the cached copy until that time passes,
 * then fetches and rewrites the file.
 */
package com.sylalor.colornote.license;

import com.android.billingclient.api.Purchase;
import com.sylalor.colornote.license2.ExpiryCatalogMapper;
import com.sylalor.colornote.license2.LicensePurchased;
import com.sylalor.colornote.license2.ProductCatalog;
import com.sylalor.colornote.sync.SyncException2;
import com.sylalor.colornote.sync.TaggedPair;
import com.sylalor.colornote.sync.Timestamp;
import com.sylalor.colornote.sync.http.HttpHeaders;
import com.sylalor.colornote.sync.http.HttpRequest;
import com.sylalor.colornote.sync.http.HttpResponse;
import com.sylalor.colornote.sync.http.HttpTransport;
import com.sylalor.colornote.sync.http.RequestBody;
import com.sylalor.colornote.sync.json.JsonCodec;
import com.sylalor.colornote.util.StreamUtils;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseAPIError;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseToken;
import app.billing.BillingCodeException;
import app.billing.BillingException;
import app.billing.PurchaseException;
import app.billing.SyncCauseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseRpc {
    private static final Logger log = Logger.getLogger("ColorNote.LicenseRPC");

    /**
     * Relative names such as listProducts are appended to this URI. That works because
     * LicenseRpcFactory always gives it a trailing slash.
     */
    private final URI baseUri;
    private final HttpTransport transport;

    private final LicenseDataCodec dataCodec;
    /**
     * Wraps already-encoded JSON text into a RequestBody for the POST calls.
     */
    private final com.sylalor.colornote.sync.http.JsonBody requestBodyFactory = new com.sylalor.colornote.sync.http.JsonBody();;

    private final SignedLicenseDecoder signedDecoder;
    /**
     * Holds the last fetched catalog and its expiry time, encoded as JSON in UTF-8.
     */
    private final File cacheFile;

    /**
     * Sent in the device-token header. Both POST methods throw IllegalStateException when it is
     * null, before any request is made.
     */
    private String deviceToken;

    LicenseRpc(URI baseUri, LicenseDataCodec dataCodec, HttpTransport transport, SignedLicenseDecoder signedDecoder,
            String deviceToken, File productCatalogCacheFile) {
        this.baseUri = baseUri;
        this.dataCodec = dataCodec;
        this.transport = transport;
        this.deviceToken = deviceToken;
        this.signedDecoder = signedDecoder;
        this.cacheFile = productCatalogCacheFile;
    }

    /**
     * Uses a case-insensitive substring match, so a header such as application/json; charset=utf-8
     * passes. A missing header fails with IOException.
     */
    private void checkJsonResponse(HttpResponse response) throws IOException {
        String contentType = response.getContentType();
        if (contentType == null) {
            throw new IOException("Content-Type is missing");
        }
        if (!contentType.toLowerCase().contains("application/json")) {
            throw new IOException("Unsupported Content-type: " + contentType);
        }
    }

    /**
     * Responses below 400 are returned unread for the caller to consume. For anything else
     * checkErrorResponse never returns normally.
     */
    private HttpResponse executeChecked(HttpRequest request) throws BillingException, BillingCodeException, IOException {
        HttpResponse response = transport.execute(request);

        int statusCode = response.getStatusCode();
        if (statusCode < 400)
            return response;

        return checkErrorResponse(response);
    }

    /**
     * Always ends by throwing. A JSON error body yields the server's own code. A body that is not
     * JSON yields a code derived from the HTTP status. A JSON body that can't be decoded yields a
     * BillingException.
     */
    private HttpResponse checkErrorResponse(HttpResponse response) throws BillingException, BillingCodeException, IOException {
        int statusCode = response.getStatusCode();
        try {
            checkJsonResponse(response);
        } catch (IOException e) {
            // Example: a 503 reply with an HTML body becomes BillingCodeException(50300).
            throw new BillingCodeException(statusCode * 100);
        }
        // readBody closes the response, so nothing else may read it afterwards.
        final String errorText = readBody(response);

        LicenseAPIError error;
        try {
            error = dataCodec.decodeLicenseError(errorText);
        } catch (SyncCauseException e) {
            throw new BillingException(e);
        }
        throw new BillingCodeException(error.code);
    }

    /**
     * Calls the transport directly, not executeChecked, so the status code and content type go
     * unchecked. Whatever body arrives goes to the catalog decoder, and a body that fails to
     * decode becomes a BillingException.
     */
    private TaggedPair<Timestamp, ProductCatalog> fetchProductCatalog() throws BillingException, IOException {
        URI path = baseUri.resolve("listProducts");

        HttpRequest request = new HttpRequest("GET", path);

        HttpResponse response = transport.execute(request);

        final String catalogText = readBody(response);
        try {
            ProductCatalog catalog = dataCodec.decodeProductCatalog(catalogText);

            // The expiry is 60,000 ms from now. For example, a fetch at 1,000,000 ms stores
            // 1,060,000 ms.
            Timestamp expiresAt = new Timestamp(Timestamp.now().millis + 60 * 1000);
            return new TaggedPair<Timestamp, ProductCatalog>(expiresAt, catalog);
        } catch (SyncCauseException e) {
            throw new BillingException(e);
        } finally {
            response.close();
        }
    }

    /**
     * The tag names the expected value in the BillingException message. Content-type failures
     * surface as IOException before the body is read.
     */
    private String decodeBody(HttpResponse response, String tag) throws BillingException, IOException {

        checkJsonResponse(response);
        String bodyText = readBody(response);

        try {
            String text = dataCodec.toJsonText(bodyText);
            return text;

        } catch (SyncCauseException e) {
            throw new BillingException(tag, e);
        }
    }

    /**
     * Example: a body of JSON null fails here with "Unexpected null licenseToken".
     */
    private String readRequiredText(HttpResponse response, String tag) throws BillingException, IOException {

        String text = decodeBody(response, tag);
        if (text == null) {
            throw new BillingException("Unexpected null " + tag);
        }
        return text;
    }

    /**
     * Decodes as UTF-8 whatever charset the server declares. The response is closed even when
     * reading fails.
     */
    private String readBody(HttpResponse response) throws IOException {
        try {
            return response.readText("UTF-8");
        } finally {
            response.close();
        }
    }

    /**
     * Returns null for every kind of cache miss: no file or any I/O error (logged at FINE),
     * content that doesn't decode (logged as WARNING), a null decode result, or an expired entry.
     * The caller treats null as a cue to fetch.
     */
    private ProductCatalog readCachedCatalog() {
        TaggedPair<Timestamp, ProductCatalog> expiryCatalog;
        try {
            final FileInputStream fins = new FileInputStream(cacheFile);
            try {
                final BufferedInputStream ins = new BufferedInputStream(fins);
                final byte[] data = StreamUtils.INSTANCE.readAll(ins);
                final String text = new String(data, Charset.forName("UTF-8"));
                final JsonCodec jsonCodec = new JsonCodec(true);
                final ExpiryCatalogMapper decoder = new ExpiryCatalogMapper();
                try {
                    expiryCatalog = jsonCodec.decode(text, decoder);
                } catch (SyncException2 e) {
                    log.log(Level.WARNING, "Cached ProductCatalog: unrecognizable", e);
                    return null;
                }
            } finally {
                try {
                    fins.close();
                } catch (IOException e) {
                    log.log(Level.WARNING, "Can't close ProductCatalogCacheFile", e);
                }
            }

            if (expiryCatalog == null) {
                return null;
            }
        } catch (Exception e) {
            log.log(Level.FINE, "No Cached ProductCatalog", e);
            return null;
        }

        Timestamp expiresAt = expiryCatalog.first;
        // Strictly earlier than now counts as expired, so an entry whose expiry equals the current
        // millisecond is still served.
        if (expiresAt.millis < Timestamp.now().millis) {
            log.log(Level.FINE, "Cached ProductCatalog: EXPIRED({0})", expiresAt );
            return null;
        }

        return expiryCatalog.second;
    }

    /**
     * Any failure while encoding or writing is logged and swallowed. The fetched catalog is
     * returned either way, so a broken cache only costs a refetch. FileOutputStream truncates the
     * old file before writing.
     */
    private ProductCatalog writeCachedCatalog(TaggedPair<Timestamp, ProductCatalog> catalog) {
        try {
            final Map<String, Object> expiryCatalogDto = new ExpiryCatalogMapper().encode(catalog);
            String catalogData = new JsonCodec(true).encode(expiryCatalogDto);
            try (final FileOutputStream fouts = new FileOutputStream(cacheFile);
                    final BufferedOutputStream outs = new BufferedOutputStream(fouts)) {
                outs.write(catalogData.getBytes(Charset.forName("UTF-8")));
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "ProductCatalog couldn't be written to a cache: ", cacheFile.getName());
        }
        return catalog.second;
    }

    /**
     * Copies the billing library Purchase's original JSON and its signature into the signed-data
     * object the server expects.
     */
    public LicenseToken<LicensePurchased> exchangePurchase(String type, Purchase purchase)
            throws BillingException, BillingCodeException, PurchaseException, IOException {
        InAppPurchaseDataSigned signedData = new InAppPurchaseDataSigned();
        signedData.purchaseData = purchase.getOriginalJson();
        signedData.signature = purchase.getSignature();
        return exchangeLicense(type, signedData);
    }

    /**
     * Posts the signed purchase data and returns the verified license. Failures are reported as
     * BillingCodeException for server errors and IOException for transport or content-type
     * problems. A bad signature gives PurchaseException, and an undecodable token gives
     * BillingException.
     */
    public LicenseToken<LicensePurchased> exchangeLicense(String type, InAppPurchaseDataSigned signedData)
            throws BillingException, BillingCodeException, PurchaseException, IOException {
        if (deviceToken == null) {
            throw new IllegalStateException("deviceToken is null");
        }

        // The type goes into the query string, so type X requests exchangeLicense?type=X under
        // baseUri.
        URI path = baseUri.resolve("exchangeLicense?type=" + type);

        HttpHeaders headers = new HttpHeaders();
        headers.add("X-COLORNOTE-TOKEN-V1", deviceToken);

        String signedDataText = dataCodec.encodeSignedData(signedData);
        final RequestBody requestBody = requestBodyFactory.create(signedDataText);
        headers.add("Content-Type", "application/json");

        HttpRequest request = new HttpRequest("POST", path, headers, requestBody);

        // Throws for any status of 400 or more, so the lines below see only successful replies.
        HttpResponse response = executeChecked(request);

        // The success body must be a JSON string holding the signed token.
        String licenseToken = readRequiredText(response, "licenseToken");

        try {
            // The LicenseToken keeps the raw token string next to the decoded LicensePurchased.
            return signedDecoder.decodeSignedEntry(licenseToken, LicensePurchased.class);
        } catch (SyncCauseException e) {
            throw new BillingException(e);
        } finally {
            response.close();
        }
    }

    /**
     * Cache first. On a miss or expiry it fetches, writes the cache, and returns the fetched
     * catalog, even if the write failed.
     */
    public ProductCatalog getProductCatalog() throws BillingException, IOException {

        ProductCatalog productCatalog = readCachedCatalog();
        if (productCatalog != null)
            return productCatalog;

        TaggedPair<Timestamp, ProductCatalog> expiryCatalog = fetchProductCatalog();

        productCatalog = writeCachedCatalog(expiryCatalog);

        return productCatalog;
    }

    /**
     * The header uses the token this instance was built with. The parameter, which may be a
     * different token, travels only in the body. A null parameter becomes the text null through
     * String.valueOf and is sent as the JSON string "null".
     */
    public LicenseToken<LicensePurchased> updateLicense(String deviceToken)
            throws BillingException, BillingCodeException, PurchaseException, IOException {
        if (this.deviceToken == null) {
            throw new IllegalStateException("deviceToken is null");
        }

        URI path = baseUri.resolve("updateLicense");
        HttpHeaders headers = new HttpHeaders();
        headers.add("X-COLORNOTE-TOKEN-V1", this.deviceToken);

        // escape backslashes and quotes so the value stays a single JSON string
        final String escaped = String.valueOf(deviceToken).replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. Example: ab"c is sent as "ab\"c".
        final RequestBody requestBody = requestBodyFactory.create("\"" + escaped + "\"");
        headers.add("Content-Type", "application/json");

        HttpRequest request = new HttpRequest("POST", path, headers, requestBody);

        HttpResponse response = executeChecked(request);

        String licenseToken = readRequiredText(response, "licenseToken");

        try {
            return signedDecoder.decodeSignedEntry(licenseToken, LicensePurchased.class);
        } catch (SyncCauseException e) {
            throw new BillingException(e);
        } finally {
            response.close();
        }
    }
}
