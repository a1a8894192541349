/*
 * Backs the authenticator's device operations with AuthenticatorDevice objects in a per-user
 * object database. newDevice only builds an unsaved device tied to the principal. updateDevice
 * persists it, and on a first save it assigns a numeric uniqueId inside a transaction. getDevices
 * reads the user's devices back, and delete removes one.
 */
package com.mivarex.plugins.authenticator.server.impl;

import com.jadaptive.api.auth.AuthenticationDevice;
import com.jadaptive.api.db.PersonalObjectDatabase;
import com.jadaptive.api.db.SearchField;
import com.jadaptive.api.db.TransactionService;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.mivarex.authenticator.server.Device;
import com.mivarex.authenticator.server.DeviceStore;
import com.mivarex.plugins.authenticator.server.AuthenticatorDevice;
import com.mivarex.plugins.authenticator.server.AuthenticatorUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MivaRexDeviceStore implements DeviceStore<AuthenticatorUser> {

	@Autowired 
	private PersonalObjectDatabase<AuthenticatorDevice> authenticatorDevices; 
	
	@Autowired
	private TransactionService transactionService;
	
	@Override
	public List<? extends Device> getDevices(AuthenticatorUser principal) throws IOException {
		var res = new ArrayList<AuthenticatorDevice>();
		for(AuthenticationDevice device : authenticatorDevices.getPersonalObjects(AuthenticatorDevice.class, principal.getUser())) {
			// Only AuthenticatorDevice instances are returned; any other device type is skipped.
			if(device instanceof AuthenticatorDevice ad) {
				res.add(ad);
			}
		}
		return res;
	}

	@Override
	public Device newDevice(String uuid, AuthenticatorUser principal) {
		var device = new AuthenticatorDevice();
		device.setUuid(uuid);
		device.setUser(principal);
		return device;
	}

	public void updateDevice(Device device) throws IOException {
		// A null id marks a device never saved, which still needs a uniqueId; saved devices are
		// simply updated.
		if(Objects.isNull(device.getId())) {
			transactionService.executeTransaction(()-> {
				// The random value (100000 to 998999 inclusive-exclusive) is used only when no
				// device with this resource key exists; otherwise the id is one above the current
				// highest, so a max of 100450 gives 100451.
				var id = (long)new Random().nextInt(100000, 999999);
				try {
					var max = authenticatorDevices.max(AuthenticatorDevice.class, "uniqueId", 
							SearchField.eq("resourceKey", AuthenticatorDevice.RESOURCE_KEY));
					id = max.getUniqueId() + 1l;
				} catch (ObjectNotFoundException e) {
					// No existing device yet; keep the random id
				}
				((AuthenticatorDevice)device).setUniqueId(id);
				// The casts require the device to be an AuthenticatorDevice, as newDevice
				// produces.
				authenticatorDevices.saveOrUpdate((AuthenticatorDevice)device);
			});
		} else {
			authenticatorDevices.saveOrUpdate((AuthenticatorDevice)device);
		}
		
	}

	@Override
	public void delete(Device device) throws IOException {
		authenticatorDevices.deletePersonalObject((AuthenticatorDevice)device);
	}

}
