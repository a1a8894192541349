// Stand-in for the JADAPTIVE server's provider of code authenticators.
package com.jadaptive.plugins.authentication.code;

import com.jadaptive.api.auth.AuthenticationProvider;

public interface CodeAuthenticationProvider extends AuthenticationProvider {
}
