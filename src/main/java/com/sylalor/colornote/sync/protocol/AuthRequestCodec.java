/*
 * Converts an AuthRequest to and from its map form. The authority, an account type, also selects
 * how credentials are encoded, because an AccountTypeAdapter built from it converts the
 * credentials payload. Device info and the optional nek key pair go through their own mappers. The
 * optional account number is stored raw.
 */
package com.sylalor.colornote.sync.protocol;

import app.db.convert.MapBasedConverter;

import com.sylalor.colornote.sync.AccountInfoMapper;
import com.sylalor.colornote.sync.AccountType;
import com.sylalor.colornote.sync.AccountTypeAdapter;
import com.sylalor.colornote.sync.AuthorityStringConverter;
import com.sylalor.colornote.sync.ClientSession;
import com.sylalor.colornote.sync.KeyPair;
import com.sylalor.colornote.sync.KeyPairMapper;
import com.sylalor.colornote.sync.SyncException2;
import com.sylalor.colornote.sync.SyncPayload;
import com.sylalor.colornote.sync.TextPayload;

import java.util.Map;

public class AuthRequestCodec extends MapBasedConverter<AuthRequest> {
	private final AuthorityStringConverter authorityCodec = new AuthorityStringConverter();

	private final AccountInfoMapper deviceCodec = new AccountInfoMapper();
	private final KeyPairMapper nekCodec = new KeyPairMapper();
	
	/**
	 * Chooses between plain-text credentials and conversion specific to the authority. The only
	 * constructor sets it to false, so the adapter branch is the one taken.
	 */
	private final boolean rawCredentials;
	
	public AuthRequestCodec() {
		this.rawCredentials = false;
	}

	@Override
	public void fill(AuthRequest entity, Map<String, Object> map) {
		putConverted(map, "authority", entity.authority, authorityCodec);
		if (rawCredentials) {
			// In raw mode the credentials must be a TextPayload, and any other payload type fails
			// this cast with ClassCastException.
			TextPayload payload = (TextPayload) entity.credentials;
			putRaw(map, "credentials", payload.text);
		} else {
			AccountTypeAdapter adapter = new AccountTypeAdapter(entity.authority);
			putConverted(map, "credentials", entity.credentials, adapter);
		}
		putConverted(map, "device", entity.device, deviceCodec);
		if (entity.nek != null) {
			putConverted(map, "nek", entity.nek, nekCodec);
		}
		if (entity.account != null) {
			putRaw(map, "account", entity.account);
		}
	}

	@Override
	public AuthRequest decode(Map<String, Object> map) throws SyncException2 {
		// authority is decoded first because the credentials adapter is built from it.
		AccountType authority = requireConverted(map, "authority", authorityCodec);
		SyncPayload credentials;
		if (rawCredentials) {
			String rawCredentials = requireTyped(map, "credentials", String.class);
			credentials = new TextPayload(rawCredentials);
		} else  {
			AccountTypeAdapter adapter = new AccountTypeAdapter(authority);
			credentials = requireConverted(map, "credentials", adapter);
		}
		ClientSession device = requireConverted(map, "device", deviceCodec);
		// nek and account may be absent, and each then stays null in the decoded request.
		KeyPair nek = getConverted(map, "nek", nekCodec);
		
		// account accepts any Number and becomes a Long. For example, 42 read as an Integer
		// becomes 42L.
		Number n = getTyped(map, "account", Number.class);
		Long account = null;
		if (n != null) {
			account = n.longValue();
		}
		
		return new AuthRequest(authority, credentials, device, nek, account);
	}
	
}
