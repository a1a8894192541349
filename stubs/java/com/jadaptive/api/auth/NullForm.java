// Stand-in for the JADAPTIVE server's empty authentication form.
package com.jadaptive.api.auth;

public class NullForm {
}
