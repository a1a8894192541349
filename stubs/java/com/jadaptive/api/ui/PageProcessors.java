// Stand-in for the JADAPTIVE server's page processors; the stand-in always fills jad:i18n elements.
package com.jadaptive.api.ui;

public @interface PageProcessors {

	String[] extensions();
}
