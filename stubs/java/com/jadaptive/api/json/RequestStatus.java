// Stand-in for the JADAPTIVE server's JSON answer.
package com.jadaptive.api.json;

public interface RequestStatus {

	boolean isSuccess();

	String getMessage();
}
