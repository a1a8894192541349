// Stand-in for the JADAPTIVE server's field options.
package com.jadaptive.api.template;

public class FieldOptions {

	public static final String CASCADE_ON_DELETED_REFERENCE = "cascadeOnDeletedReference";
	public static final String AUTOMATIC_ENCRYPTION = "automaticEncryption";
}
