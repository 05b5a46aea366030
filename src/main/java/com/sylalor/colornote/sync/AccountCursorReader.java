/*
 * Turns one row of an account cursor into an Account, trying three row layouts in turn.
 * fromColumnNames gets a column index for each name through addAndGetIndex on one shared list and
 * wires the sub-readers to those indexes. readRow reads the id, base revision, client UUID and
 * repository time once, then tries readV3, readV2 and readV1 in that order and keeps the first
 * result that does not throw SyncException2. The fb_access and fb_user_name columns hold a
 * different format in each layout: sub-reader output in V3, JSON credentials and key info in V2,
 * and an access token and plain name in V1. The nested mappers only decode, and their write
 * methods throw.
 */
package com.sylalor.colornote.sync;

import android.database.Cursor;

import com.sylalor.colornote.store.CursorReader;
import com.sylalor.colornote.sync.json.JsonCodec;
import com.sylalor.colornote.util.Optional;

import app.db.codec.UuidCodec;
import app.db.convert.MapBasedConverter;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountCursorReader extends CursorReader<Account> {
    private static final Logger logger = Logger.getLogger("ColorNote.AccountCursorReader");

    private final CursorReader<Long> idReader;
    private final int baseRevisionColumn;
    private final int clientUuidColumn;
    private final int repositoryBuiltColumn;
    private final int emailColumn;
    private final int colornoteIdColumn;
    /**
     * Index of the fb_access column. V2 decodes it as JSON Credentials and V1 as a JSON access
     * token.
     */
    private final int fbAccessColumn;
    /**
     * Index of the fb_user_name column. V2 decodes it as JSON with NEK and hidden keys, and V1
     * uses it as a plain display name.
     */
    private final int fbUserNameColumn;

    private final CursorReader<Optional<ColornoteToken>> tokenReader;
    /**
     * Reads the V3 AccountState from the fb_user_name column; fromColumnNames supplies a
     * LicenseRowReader here.
     */
    private final CursorReader<AccountState> fbUserNameReader;
    /**
     * Reads the V3 DeviceState from the fb_access column.
     */
    private final CursorReader<DeviceState> fbAccessReader;

    public AccountCursorReader(CursorReader<Long> idReader, int baseRevisionColumn,
            int clientUuidColumn, int repositoryBuiltColumn, int emailColumn,
            int colornoteIdColumn,
            int fbAccessColumn, int fbUserNameColumn,
            CursorReader<Optional<ColornoteToken>> tokenReader,
            CursorReader<AccountState> fbUserNameReader, CursorReader<DeviceState> fbAccessReader) {
        this.idReader = idReader;
        this.baseRevisionColumn = baseRevisionColumn;
        this.clientUuidColumn = clientUuidColumn;
        this.tokenReader = tokenReader;
        this.repositoryBuiltColumn = repositoryBuiltColumn;
        this.emailColumn = emailColumn;
        this.colornoteIdColumn = colornoteIdColumn;
        this.fbAccessColumn = fbAccessColumn;
        this.fbUserNameColumn = fbUserNameColumn;
        this.fbUserNameReader = fbUserNameReader;
        this.fbAccessReader = fbAccessReader;
    }

    /**
     * Builds a reader whose indexes all refer to one column list, because the same columnNames
     * list is passed to IdCursorReader, AuthTokenCursorReader and every addAndGetIndex call.
     */
    public static AccountCursorReader fromColumnNames(List<String> columnNames) {
        IdCursorReader idReader = IdCursorReader.fromColumnNames(columnNames);
        int baseRevisionColumn = addAndGetIndex(columnNames, "base_revision");
        int clientUuidColumn = addAndGetIndex(columnNames, "client_uuid");

        int repositoryBuiltColumn = addAndGetIndex(columnNames, "repository_built");
        int emailColumn = addAndGetIndex(columnNames, "email");
        int colornoteIdColumn = addAndGetIndex(columnNames, "colornote_id");

        AuthTokenCursorReader tokenReader = AuthTokenCursorReader.fromColumnNames(columnNames);

        // fb_user_name and fb_access each serve twice: once through the V3 sub-reader built here,
        // and once through the raw index kept for the V2 and V1 fallbacks.
        final int fbUserNameColumn = addAndGetIndex(columnNames, "fb_user_name");
        LicenseRowReader fbUserNameReader = new LicenseRowReader(fbUserNameColumn);
        int fbAccessColumn = addAndGetIndex(columnNames, "fb_access");
        FbAccessCursorReader fbAccessReader = new FbAccessCursorReader(fbAccessColumn);

        return new AccountCursorReader(idReader, baseRevisionColumn, clientUuidColumn,
                repositoryBuiltColumn, emailColumn, colornoteIdColumn,
                fbAccessColumn, fbUserNameColumn,
                tokenReader, fbUserNameReader, fbAccessReader);
    }

    @Override
    public Account readRow(Cursor cursor) throws SyncException2 {
        // These four values are read once, outside any try, and are shared by all three layout
        // attempts, so a failure here reaches the caller with no fallback.
        long id  = idReader.readRow(cursor);
        long baseRevision = readNonNull(cursor, baseRevisionColumn, Long.class);
        UUID clientUuid = readMapped(cursor, clientUuidColumn, String.class, UuidCodec.instance);
        Timestamp repository = readMapped(cursor, repositoryBuiltColumn, Long.class, Timestamp.CONVERTER);

        // Layouts are tried newest first. A SyncException2 is only logged at FINE and moves the
        // read on to the next layout, while any other exception propagates at once.
        try {
            return readV3(cursor, id, baseRevision, clientUuid, repository);
        } catch (SyncException2 ex1) {
            logger.log(Level.FINE, "reading Account (V3) failed", ex1);
        }

        logger.log(Level.FINE, "trying to read Account as V2");

        try {
            return readV2(cursor, id, baseRevision, clientUuid, repository);
        } catch (SyncException2 ex1) {
            logger.log(Level.FINE, "reading Account (as V2) failed", ex1);
        }

        logger.log(Level.FINE, "trying to read Account as V1");

        // Last resort: if V1 also fails, its SyncException2 reaches the caller.
        return readV1(cursor, id, baseRevision, clientUuid, repository);
    }

    private Account readV3(Cursor cursor, long id, long baseRevision, UUID clientUuid,
            Timestamp repository) throws SyncException2 {
        // An absent token leaves the Account's ColornoteToken null.
        Optional<ColornoteToken> token = tokenReader.readRow(cursor);
        ColornoteToken colornoteToken = null;
        if (token.isPresent()) {
            colornoteToken = token.get();
        }
        AccountState accountState = fbUserNameReader.readRow(cursor);
        DeviceState deviceState = fbAccessReader.readRow(cursor);
        return new Account(id, baseRevision, clientUuid, colornoteToken, repository, accountState,
                deviceState);
    }

    /**
     * Rebuilds an Account from the V2 layout. The email and colornote_id columns become
     * identities, fb_access holds JSON credentials whose auth_method decides how the
     * Authentication is built, and fb_user_name holds JSON with the NEK key pair and hidden flag.
     * The resulting Account has no ColornoteToken.
     */
    private Account readV2(Cursor cursor, long id, long baseRevision, UUID clientUuid,
            Timestamp repository) throws SyncException2 {
        AuthIdentities authIdentities = new AuthIdentities();

        String email = readValue(cursor, emailColumn, String.class);
        String colornoteId = readValue(cursor, colornoteIdColumn, String.class);

        if (email != null) {
            authIdentities.emailIdentities.put(email, new AuthIdentity(AccountType.EMAIL, email));
        }
        if (colornoteId != null) {
            authIdentities.colornoteIdentities.put(colornoteId, new AuthIdentity(
                    AccountType.COLORNOTE, colornoteId));
        }

        JsonCodec codec = new JsonCodec(true);

        String licenseRow = readNonNull(cursor, fbAccessColumn, String.class);
        Credentials credentials = codec.decode(licenseRow, new CredentialsMapper());
        // A null decode result counts as a failed V2 read, so readRow falls back to V1.
        if (credentials == null) {
            throw new SyncException2();
        }

        String userInfo = readNonNull(cursor, fbUserNameColumn, String.class);
        NekInfo nekInfo = null;
        // A fb_user_name value that fails to decode does not reject the row. It becomes a NekInfo
        // with no key pair and hidden set to true.
        try {
            nekInfo = codec.decode(userInfo, new NekInfoMapper());
        } catch (SyncException2 ex) {
            nekInfo = new NekInfo(null, true);
        }
        if (nekInfo == null) {
            throw new SyncException2();
        }

        AccountType method = credentials.method;
        Authentication authentication = null;
        // Email sign-in needs the email column; without it the row is not treated as V2.
        if (AccountType.EMAIL.equals(method)) {
            if (email == null) {
                throw new SyncException2();
            }
            SyncPayload payload = new EmailCredential(email);
            authentication = new Authentication(method, email, payload);
        } else if (AccountType.GOOGLE.equals(method)) {
            // Google
            EmailInfo emailInfo;
            try {
                // A ClassCastException here becomes SyncException2, which makes readRow fall back
                // to V1.
                emailInfo = (EmailInfo) credentials.externalInfo;
            } catch (ClassCastException ex) {
                throw new SyncException2(ex);
            }

            String userId = null;
            // The user id comes from the decoded external email when there is one, and otherwise
            // from the email column. For example, with no external_userinfo the email column value
            // is used, and with neither the row fails.
            if (emailInfo != null) {
                userId = emailInfo.email;
            } else {
                if (email == null) {
                    throw new SyncException2();
                }
                userId = email;
            }

            // The map key is the resolved user id, taken from the email info or else the email
            // column.
            authIdentities.googleIdentities.put(userId, new AuthIdentity(method, userId));

            GoogleToken tagged = null;
            try {
                // A creds value of another type is caught and leaves the Google token null instead
                // of failing the row.
                tagged = (GoogleToken) credentials.creds;
            } catch (ClassCastException ex) {
            }

            authentication = new Authentication(method, userId, tagged);
        } else if (AccountType.FACEBOOK.equals(method)) {
            // Facebook
            AccessToken fbToken = null;
            try {
                // Mismatched types here, and on the user cast below, leave the value null instead
                // of failing the row.
                fbToken = (AccessToken) credentials.creds;
            } catch (ClassCastException ex) {
            }
            FacebookUser fbUser = null;
            try {
                fbUser = (FacebookUser) credentials.externalInfo;
            } catch (ClassCastException ex) {
            }

            String userId = "";
            FacebookProfile profile = null;
            // Without a decoded Facebook user, the identity is stored under the empty string with
            // no profile. With one, the user's updatedTime fills the profile's etag slot, and the
            // age and picture slots stay null.
            if (fbUser != null) {
                userId = fbUser.id;
                profile = new FacebookProfile(fbUser.updatedTime, fbUser.name, fbUser.firstName,
                        fbUser.lastName, fbUser.gender, fbUser.locale, null, null, null);
            }

            authIdentities.facebookIdentities.put(userId, new AuthIdentity(method, userId, profile));

            authentication = new Authentication(method, userId, fbToken);
        } else {
            // Any other auth_method rejects the row as V2.
            throw new SyncException2();
        }

        // The V2 layout stores no times, so both timestamps start at 0. The repository time is the
        // one read in readRow, and the key pair and hidden flag come from fb_user_name.
        AccountStateCommon accountStateCommon = new AccountStateCommon(id, nekInfo.nek, new Timestamp(0), new Timestamp(0), repository, 0, authIdentities, null, false, null);

        AccountState state = new AccountState(accountStateCommon, nekInfo.hidden, null);
        // fromAuthentication gives zero times and no tokens; only the sign-in method is carried
        // over.
        DeviceState deviceState = DeviceState.fromAuthentication(authentication);

        return new Account(id, baseRevision, clientUuid, null, repository, state, deviceState);
    }

    /**
     * Rebuilds an Account from the oldest layout, where fb_access may hold a JSON access token and
     * fb_user_name a plain display name. A decodable token makes this a Facebook account under the
     * empty user id. Otherwise the email column is required and the account uses email sign-in.
     */
    private Account readV1(Cursor cursor, long id, long baseRevision, UUID clientUuid,
            Timestamp repository) throws SyncException2 {

        AuthIdentities authIdentities = new AuthIdentities();

        String email = readValue(cursor, emailColumn, String.class);
        String colornoteId = readValue(cursor, colornoteIdColumn, String.class);

        if (email != null) {
            authIdentities.emailIdentities.put(email, new AuthIdentity(AccountType.EMAIL, email));
        }

        if (colornoteId != null) {
            authIdentities.colornoteIdentities.put(colornoteId, new AuthIdentity(AccountType.COLORNOTE, colornoteId));
        }

        JsonCodec codec = new JsonCodec(true);

        Authentication authentication = null;

        String licenseRow = readValue(cursor, fbAccessColumn, String.class);
        String userInfo = readValue(cursor, fbUserNameColumn, String.class);

        AccessToken record = codec.decode(licenseRow, AccessTokenExtractor.instance);
        if (record != null) {
            authentication = new Authentication(AccountType.FACEBOOK, "", record);

            // The raw fb_user_name text becomes the profile's full name, and every other profile
            // field is null.
            authIdentities.facebookIdentities.put("", new AuthIdentity(AccountType.FACEBOOK, "", new FacebookProfile(null, userInfo, null, null, null , null, null, null, null)));
        } else {
            if (email == null) {
                throw new SyncException2();
            }
            authentication = new Authentication(AccountType.EMAIL, email, new EmailCredential(email));
        }

        // V1 carries no NEK, so the key pair slot is null and hidden is set to false below.
        AccountStateCommon accountStateCommon = new AccountStateCommon(id, null, new Timestamp(0), new Timestamp(0), repository, 0 , authIdentities, null, false, null);

        AccountState state = new AccountState(accountStateCommon, false, null);
        DeviceState deviceState = DeviceState.fromAuthentication(authentication);

        return new Account(id, baseRevision, clientUuid, null, repository, state, deviceState);
    }

    /**
     * Decodes the V2 fb_user_name JSON map into a NekInfo. Encoding is not supported and throws
     * UnsupportedOperationException.
     */
    static class NekInfoMapper extends MapBasedConverter<NekInfo> {
        private final KeyPairMapper converter = new KeyPairMapper();

        @Override
        public void fill(NekInfo info, Map<String, Object> m) {
            writeNek(info, m);
        }

        @Override
        public NekInfo decode(Map<String, Object> m) {
            return parseNek(m);
        }

        public void writeNek(NekInfo info, Map<String, Object> m) {
            throw new UnsupportedOperationException();
        }

        public NekInfo parseNek(Map<String, Object> m) {
            KeyPair kp = getConverted(m, "NEK", converter);
            boolean hidden = false;
            // Any nonzero number counts as hidden. For example, 1 or 2 gives true, while 0 or a
            // missing key gives false.
            Number hiddenNum = getTyped(m, "hidden", Number.class);
            if (hiddenNum != null) {
                hidden = (hiddenNum.intValue() != 0);
            }
            return new NekInfo(kp, hidden);
        }
    }

    /**
     * Key pair and hidden flag from the V2 fb_user_name column; nek is null when decoding failed
     * in readV2.
     */
    static class NekInfo {
        final KeyPair nek;
        final boolean hidden;

        NekInfo(KeyPair nek, boolean hidden) {
            this.nek = nek;
            this.hidden = hidden;
        }
    }

    /**
     * Decodes a Facebook user map. Only id is required; every other field may be absent and then
     * stays null.
     */
    static class FacebookUserMapper extends MapBasedConverter<FacebookUser> {

        @Override
        public void fill(FacebookUser t, Map<String, Object> m) {
            writeUser(t, m);
        }

        @Override
        public FacebookUser decode(Map<String, Object> m) throws SyncException2 {
            return parseUser(m);
        }

        public void writeUser(FacebookUser info, Map<String, Object> m) {
            throw new UnsupportedOperationException();
        }

        public FacebookUser parseUser(Map<String, Object> m) throws SyncException2 {
            String id = requireTyped(m, "id", String.class);
            String name = getTyped(m, "name", String.class);
            String firstName = getTyped(m, "first_name", String.class);
            String lastName = getTyped(m, "last_name", String.class);
            String locale = getTyped(m, "locale", String.class);
            String gender = getTyped(m, "gender", String.class);
            String updatedTime = getTyped(m, "updated_time", String.class);
            return new FacebookUser(id, name, firstName, lastName, gender, locale, updatedTime);
        }
    }

    /**
     * Facebook user details from external_userinfo, which readV2 copies into a FacebookProfile.
     */
    static class FacebookUser extends ExternalInfo {
        final String id;
        final String locale;
        final String name;
        final String firstName;
        final String lastName;
        final String gender;
        final String updatedTime;

        FacebookUser(String id, String name, String firstName, String lastName,
                String gender, String locale, String updatedTime) {
            this.id = id;
            this.name = name;
            this.firstName = firstName;
            this.lastName = lastName;
            this.gender = gender;
            this.locale = locale;
            this.updatedTime = updatedTime;
        }
    }

    /**
     * Common base for the external_userinfo types, so Credentials can hold either a FacebookUser
     * or an EmailInfo.
     */
    static class ExternalInfo {
    }

    /**
     * Decodes Google external_userinfo; both email and isVerified must be present or decoding
     * throws.
     */
    static class EmailInfoMapper extends MapBasedConverter<EmailInfo> {
        @Override
        public void fill(EmailInfo t, Map<String, Object> m) {
            writeEmail(t, m);
        }

        @Override
        public EmailInfo decode(Map<String, Object> m) throws SyncException2 {
            return parseEmail(m);
        }

        public void writeEmail(EmailInfo info, Map<String, Object> m) {
            throw new UnsupportedOperationException();
        }

        public EmailInfo parseEmail(Map<String, Object> m) throws SyncException2 {
            String email = requireTyped(m, "email", String.class);
            Boolean isVerified = requireTyped(m, "isVerified", Boolean.class);
            return new EmailInfo(email, isVerified);
        }
    }

    static class EmailInfo extends ExternalInfo {
        final String email;

        EmailInfo(String email, boolean verified) {
            this.email = email;
        }
    }

    /**
     * Decoded V2 fb_access content: the sign-in method, its credential payload and optional
     * external user info.
     */
    static class Credentials {
        final AccountType method;
        final SyncPayload creds;
        final ExternalInfo externalInfo;

        Credentials(AccountType method, SyncPayload creds, ExternalInfo externalInfo) {
            this.method = method;
            this.creds = creds;
            this.externalInfo = externalInfo;
        }
    }

    static class CredentialsMapper extends MapBasedConverter<Credentials> {
        private final AuthorityStringConverter methodConverter = new AuthorityStringConverter();

        @Override
        public void fill(Credentials t, Map<String, Object> m) {
            writeCredentials(t, m);
        }

        @Override
        public Credentials decode(Map<String, Object> m) throws SyncException2 {
            return parseCredentials(m);
        }

        public void writeCredentials(Credentials t, Map<String, Object> m) {
            throw new UnsupportedOperationException();
        }

        /**
         * Decodes auth_method first and uses it to choose the creds decoder. EMAIL reads an
         * email-only credential, FACEBOOK reads an access token plus a required external_userinfo,
         * and GOOGLE reads a token response plus an optional one. Any other method throws
         * SyncException2.
         */
        public Credentials parseCredentials(Map<String, Object> m) throws SyncException2 {
            AccountType method = requireConverted(m, "auth_method", methodConverter);
            SyncPayload creds;
            ExternalInfo externalInfo = null;
            switch (method) {
                case EMAIL:
                    creds = requireConverted(m, "creds", EmailOnlyCredentialsMapper.instance);
                    break;
                case FACEBOOK:
                    creds = requireConverted(m, "creds", AccessTokenExtractor.instance);
                    externalInfo = requireConverted(m, "external_userinfo",
                            new AccountCursorReader.FacebookUserMapper());
                    break;
                case GOOGLE:
                    creds = requireConverted(m, "creds", TokenResponseMapper.instance);
                    externalInfo = getConverted(m, "external_userinfo",
                            new AccountCursorReader.EmailInfoMapper());
                    break;
                default:
                    throw new SyncException2();
            }

            return new Credentials(method, creds, externalInfo);
        }
    }
}
