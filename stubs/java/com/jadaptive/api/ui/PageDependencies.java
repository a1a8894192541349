// Stand-in for the JADAPTIVE server's page script dependencies; the stand-in serves none.
package com.jadaptive.api.ui;

public @interface PageDependencies {

	String[] extensions();
}
