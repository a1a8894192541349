// Stand-in for the JADAPTIVE server's dropdown renderer: a select named by its resource key.
package com.jadaptive.api.ui.renderers;

import java.util.Map;

import org.jsoup.nodes.Element;

public class DropdownInput {

	private final Element select;

	public DropdownInput(String resourceKey, String bundle) {
		select = new Element("select").attr("name", resourceKey).attr("id", resourceKey).attr("jad:bundle", bundle);
	}

	public Element renderInput() {
		return select;
	}

	public void renderValues(Map<String, String> values, String selected, boolean i18n) {
		values.forEach((value, name) -> {
			Element option = select.appendElement("option").val(value).text(name).attr("selected", value.equals(selected));
			if(i18n) {
				option.attr("jad:bundle", select.attr("jad:bundle")).attr("jad:i18n", name);
			}
		});
	}
}
