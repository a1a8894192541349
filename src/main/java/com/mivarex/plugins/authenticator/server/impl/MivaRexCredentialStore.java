/*
 * Keeps the authenticator's key material: each user's registration private key, stored
 * Base64-encoded on the AuthenticatorUser record, and one global Ed25519 key pair whose key and
 * encrypted passphrase are held as properties. getGlobalPrivateKey generates the pair lazily and
 * is the only place the passphrase property is written, so getGlobalPrivateKeyPassphrase needs
 * that method to have run first.
 */
package com.mivarex.plugins.authenticator.server.impl;

import com.jadaptive.api.app.PropertyService;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.encrypt.EncryptionService;
import com.jadaptive.utils.Utils;
import com.mivarex.authenticator.server.CredentialStore;
import com.mivarex.plugins.authenticator.server.AuthenticatorUser;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.util.Base64;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MivaRexCredentialStore implements CredentialStore<AuthenticatorUser> {

	@Autowired
	private TenantAwareObjectDatabase<AuthenticatorUser> authenticatorUsers; 

	@Autowired
	private PropertyService propertyService; 
	
	@Autowired
	private EncryptionService encryptionService; 
	
	@Override
	public byte[] getRegistrationPrivateKey(AuthenticatorUser principal) {
		// Reverses setRegistrationPrivateKey, decoding the stored Base64 text back to the raw key
		// bytes.
		return Base64.getDecoder().decode(principal.getRegistrationKey());
	}

	/**
	 * Being synchronized makes concurrent first callers on this instance wait, so only one of them
	 * generates and stores a pair and the others read it back.
	 */
	@Override
	public synchronized String getGlobalPrivateKey(AuthenticatorUser principal) {
		
		// One key pair is shared by every principal. It is created on first request, once, and the
		// passphrase is stored only in encrypted form.
		var key = propertyService.getString("authenticator.privateKey", null);
		if(Objects.isNull(key)) {
		
			var passphrase = Utils.generateRandomAlphaNumericString(64);
			try {
				var pair = SshKeyPairGenerator.generateKeyPair("ed25519", 256);
				var file = SshPrivateKeyFileFactory.create(pair, passphrase, "MivaRex Authenticator", 0);
				// key is assigned inside the call so the newly stored key is what the method
				// returns.
				propertyService.setString("authenticator.privateKey", key = new String(file.getFormattedKey(), "UTF-8"));
				propertyService.setString("authenticator.passphrase", encryptionService.encrypt(passphrase));

			} catch(IOException | SshException ioe) {
				// A failure while generating the pair leaves nothing stored, so the next call
				// tries again.
				throw new IllegalStateException(ioe.getMessage(), ioe);
			}
		}
		
		return key;
	}
	
	@Override
	public String getGlobalPrivateKeyPassphrase(AuthenticatorUser principal) {
		return encryptionService.decrypt(propertyService.getString("authenticator.passphrase", ""));
	}

	@Override
	public void setRegistrationPrivateKey(AuthenticatorUser principal, byte[] privateKey) {
		// The user record holds the key as text, hence the Base64 encoding, and it is saved
		// straight away.
		principal.setRegistrationKey(Base64.getEncoder().encodeToString(privateKey));
		authenticatorUsers.saveOrUpdate(principal);
	}

}
