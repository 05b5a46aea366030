/*
 * Builds LicenseRpc instances wired to one shared set of collaborators. Each getter is
 * synchronized and creates its object on first call, then returns the same instance. Asking for
 * the signed decoder pulls in the signature verifier, which pulls in the public key loaded from a
 * class-path resource, plus the data codec with its product-id parser. The constructor normalises
 * the base URI so that relative endpoint names resolve beneath it.
 */
package com.sylalor.colornote.license;

import com.sylalor.colornote.jws.api.JwsVerifier;
import com.sylalor.colornote.jws.MinimalJwsVerifier;
import com.sylalor.colornote.exception.WrappedError;
import com.sylalor.colornote.sync.AppVersion;
import com.sylalor.colornote.sync.AppVersionUserAgent;
import com.sylalor.colornote.sync.http.AcceptLanguage;
import com.sylalor.colornote.sync.http.HeaderedHttpTransport;
import com.sylalor.colornote.sync.http.HttpTransport;
import com.sylalor.colornote.sync.http.TransportProvider;
import com.sylalor.colornote.sync.keys.PublicKeyCodec;
import com.sylalor.colornote.util.StreamUtils;
import com.sylalor.colornote.util.TextUtils2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.PublicKey;
import java.util.Locale;

public class LicenseRpcFactory {

    private final String productPrefix;
    private final URI baseUri;
    private final String keyAlgorithm;
    private final String publicKeyResource;

    public LicenseRpcFactory(String productPrefix, String baseUri, String keyAlgorithm, String publicKeyResource) {
        this.productPrefix = productPrefix;
        if (!baseUri.endsWith("/")) {
            baseUri = baseUri + "/";
        }
        this.baseUri = URI.create(baseUri);
        this.keyAlgorithm = keyAlgorithm;
        this.publicKeyResource = publicKeyResource;
    }

    private LicenseDataCodec dataCodec;
    private HttpTransport transport;

    private PublicKey publicKey;
    private JwsVerifier signatureVerifier;
    private SignedLicenseDecoder signedDecoder;
    private ProductIdParser productIdParser;

    /**
     * Each call makes a new LicenseRpc that shares the cached codec, transport and decoder. The
     * second argument is passed on as that instance's device token. A key-loading failure surfaces
     * here as WrappedError.
     */
    public synchronized LicenseRpc createLicenseRpc(String test_name, File productCatalogCacheFile) {

        final LicenseRpc rpc = new LicenseRpc(baseUri, getDataCodec(), getTransport(), getSignedDecoder(), test_name,
                productCatalogCacheFile);
        return rpc;
    }

    public synchronized LicenseDataCodec getDataCodec() {
        if (dataCodec == null) {
            dataCodec = new LicenseDataCodec(getProductIdParser());
        }
        return dataCodec;
    }

    /**
     * Wraps the provider's transport so every request carries a User-Agent and an Accept-Language
     * header. The locale is read once, on first creation, so later locale changes are not
     * reflected.
     */
    public synchronized HttpTransport getTransport() {

        if (transport == null) {
            AppVersion appVersion = AppVersion.current();
            HttpTransport base;

            // The encoded app version and gzip are joined with a space, giving a User-Agent of the
            // form <version agent> gzip.
            String agent = TextUtils2.join(" ", new AppVersionUserAgent().encode(appVersion), "gzip");

            String lang = AcceptLanguage.fromLocale(Locale.getDefault()).toHeaderValue();

            base = TransportProvider.INSTANCE.getTransport();

            transport = new HeaderedHttpTransport(base, agent, lang);
        }

        return transport;
    }

    /**
     * If loading throws, the field stays null and the next call tries again.
     */
    public synchronized PublicKey getPublicKey() {
        if (publicKey == null) {
            publicKey = loadPublicKey();
        }
        return publicKey;
    }

    public synchronized JwsVerifier getSignatureVerifier() {
        if (signatureVerifier == null) {
            signatureVerifier = new MinimalJwsVerifier(getPublicKey());
        }
        return signatureVerifier;
    }

    public synchronized SignedLicenseDecoder getSignedDecoder() {
        if (signedDecoder == null) {
            signedDecoder = new SignedLicenseDecoder(getSignatureVerifier(), getDataCodec());
        }
        return signedDecoder;
    }

    public synchronized ProductIdParser getProductIdParser() {
        if (productIdParser == null) {
            productIdParser = new ProductIdParser(productPrefix);
        }
        return productIdParser;
    }

    /**
     * Reads the key bytes from the class path and decodes them with the configured algorithm. Any
     * checked or unchecked failure is rethrown as the unchecked WrappedError.
     */
    private PublicKey loadPublicKey() {
        try {
            PublicKeyCodec loader = new PublicKeyCodec(keyAlgorithm);
            byte[] configuredPublicKey = readResourceBytes(publicKeyResource);
            return loader.decode(configuredPublicKey);
        } catch (Exception e) {
            throw new WrappedError(e);
        }
    }

    /**
     * getClassLoader may return null for classes loaded by the bootstrap loader. That case fails
     * with an IOException that has no message.
     */
    public byte[] readResourceBytes(String path) throws IOException {
        ClassLoader loader = LicenseRpcFactory.class.getClassLoader();
        if (loader == null)
            throw new IOException();
        return readResource(loader, path);
    }

    /**
     * A missing resource fails with an IOException carrying the resource name. The stream is
     * closed whether or not reading succeeds.
     */
    private byte[] readResource(ClassLoader loader, String name) throws IOException {
        final InputStream ins = loader.getResourceAsStream(name);
        if (ins == null)
            throw new IOException(name);

        try {
            final byte[] content = StreamUtils.INSTANCE.readAll(ins);
            return content;
        } finally {
            ins.close();
        }
    }

}
