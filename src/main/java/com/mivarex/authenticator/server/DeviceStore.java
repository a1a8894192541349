/*
 * Keeps devices per principal. The engine fills in the record that newDevice returns and then
 * calls updateDevice, so a new device reaches the store through that call.
 */
package com.mivarex.authenticator.server;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public interface DeviceStore<P extends AuthenticatorPrincipal> {

	List<? extends Device> getDevices(P principal) throws IOException;

	/**
	 * The principal's first device, if it has any.
	 */
	default Optional<? extends Device> getDevice(P principal) throws IOException {
		// Order follows getDevices; an empty list gives empty.
		return getDevices(principal).stream().findFirst();
	}

	Device newDevice(String uuid, P principal);

	void updateDevice(Device device) throws IOException;

	void delete(Device device) throws IOException;
}
