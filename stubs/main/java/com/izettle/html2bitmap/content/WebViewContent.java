// Stand-in for html2bitmap's page content (com.izettle.html2bitmap.content.WebViewContent, from
// com.izettle:html2bitmap, which no registry serves here): the HTML to render.
package com.izettle.html2bitmap.content;

public class WebViewContent {
    private final String html;

    private WebViewContent(String html) {
        this.html = html;
    }

    public static WebViewContent html(String html) {
        return new WebViewContent(html);
    }

    public String getHtml() {
        return html;
    }
}
