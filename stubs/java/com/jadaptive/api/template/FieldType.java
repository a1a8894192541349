// Stand-in for the JADAPTIVE server's field types.
package com.jadaptive.api.template;

public enum FieldType {
	BOOL, INTEGER, LONG, TEXT, TEXT_AREA, OBJECT_REFERENCE
}
