// Stand-in for the JADAPTIVE server's home page: lists each authentication provider and step for the signed-in user.
package com.jadaptive.app;

import com.jadaptive.api.auth.AuthenticationProvider;
import com.jadaptive.api.auth.AuthenticationStep;
import com.jadaptive.api.ui.AuthenticatedPage;
import com.jadaptive.api.user.User;

import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Home extends AuthenticatedPage {

	@Autowired
	private List<AuthenticationProvider> providers;

	@Autowired
	private List<AuthenticationStep> steps;

	@Override
	public String getUri() {
		return "home";
	}

	@Override
	protected void generateContent(Document doc) {
		User user = getCurrentUser();
		doc.selectFirst("#user").text(user.getUsername());
		for(AuthenticationProvider provider : providers) {
			boolean sufficient = provider.hasSufficientCredentials(user);
			Element item = doc.selectFirst("#providers").appendElement("li").attr("id", provider.getAuthenticatorKey())
					.text(provider.getName() + (sufficient ? ": ready " : ": not enrolled "));
			if(provider.getEnrollmentUri() != null && (!sufficient || provider.supportsMultipleCredentials())) {
				item.appendElement("a").attr("href", provider.getEnrollmentUri()).text("Add a device");
			}
			if(sufficient) {
				item.appendElement("a").attr("href", provider.getManagementUri()).text(" Manage");
			}
		}
		for(AuthenticationStep step : steps) {
			doc.selectFirst("#steps").appendElement("li")
					.text(step.getResourceKey() + (step.isReady() ? ": ready " : ": not ready "))
					.appendElement("a").attr("href", step.getConfigurationPage()).text("Configure");
		}
	}
}
