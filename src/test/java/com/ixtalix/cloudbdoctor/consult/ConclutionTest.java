/*
 * Follows a consultation's first archive row to the report screen and checks the report URL, a
 * term link inside the report, and recovery from a failed load. Robolectric's WebView renders
 * nothing, so fetch reads each URL the screen loaded. The test then feeds what the page holds back
 * into the screen's own WebViewClient and JavaScript object. The steps depend on each other: the
 * report must be fetched before its link can be found, and onReceivedError must swap the page out
 * before reload is expected to restore it.
 */
package com.ixtalix.cloudbdoctor.consult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.ixtalix.cloudbdoctor.R;
import com.ixtalix.cloudbdoctor.activity.ActWebview;
import com.ixtalix.cloudbdoctor.activity.questions.AskDetail;
import com.ixtalix.cloudbdoctor.activity.questions.Conclution;
import com.ixtalix.cloudbdoctor.common.Consts;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Issue 4, job 11: an archive's report. Robolectric's WebView loads nothing, so the test fetches
 * the page the screen asks for (through the proxy, as the WebView would) and drives the screen's
 * WebViewClient and JavaScript object with what the page holds.
 */
public class ConclutionTest extends ConsultTestBase {

	@Test
	public void archiveRowOpensTheReportWhoseTermLinkOpensTheExplanation() throws Exception {
		login();
		// Consultation 3001 has two archive rows; the click on the first must start Conclution.
		AskDetail detail = openDetail(0, "3001");
		ListView archives = detail.findViewById(R.id.archive_list);
		assertEquals(2, rows(archives, R.id.archive_item_id).size());
		archives.performItemClick(rows(archives, R.id.archive_item_id).get(0), 0, 0);
		// nextStarted yields the intent the detail screen started; it carries the archive's row id
		// and exam user id.
		Intent open = nextStarted(detail);
		assertEquals(Conclution.class.getName(), open.getComponent().getClassName());
		assertEquals("501", open.getStringExtra("idRow"));
		assertEquals("E2001", open.getStringExtra("examUserId"));

		Conclution report = Robolectric.buildActivity(Conclution.class, open).setup().get();
		WebView web = report.findViewById(R.id.wv_archive);
		ShadowWebView shadow = shadowOf(web);
		String url = shadow.getLastLoadedUrl();
		// The URL doubles as the failure message; it must carry the row id, the exam user id and
		// the token set at login.
		assertTrue(url, url.contains("idRow=501") && url.contains("examUserId=E2001") && url.contains("token=" + Consts.token));
		String page = fetch(url);
		assertTrue(page, page.contains("体检报告") && page.contains("轻度脂肪肝"));

		// a term link inside the report
		Matcher link = Pattern.compile("href=\"([^\"]*html_getKnowledgeDetailHtml[^\"]*)\"").matcher(page);
		// Group 1 is the bare link target without its quotes, taken from the first href that
		// reaches html_getKnowledgeDetailHtml.
		assertTrue(link.find());
		WebViewClient client = shadow.getWebViewClient();
		// Returning true means the report WebView does not follow the link itself; the client
		// starts ActWebview instead, with a title extra.
		assertTrue(client.shouldOverrideUrlLoading(web, link.group(1)));
		Intent term = nextStarted(report);
		assertEquals(ActWebview.class.getName(), term.getComponent().getClassName());
		assertEquals("名词解释", term.getStringExtra("title"));
		ActWebview explanation = Robolectric.buildActivity(ActWebview.class, term).setup().get();
		assertTrue(texts(explanation.findViewById(R.id.titlebar)).contains("名词解释"));
		// The explanation screen puts the term URL into its own WebView, and fetching that URL
		// must give the explanation text.
		String termUrl = shadowOf((WebView) explanation.findViewById(R.id.wv_content)).getLastLoadedUrl();
		assertTrue(fetch(termUrl).contains("脂肪肝是肝细胞内脂肪堆积过多"));

		// a failed load shows fail_page.html, whose button calls androidObject.reload()
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", url);
		// The client answers a load error by loading the bundled asset page in place of the
		// report.
		assertEquals("file:///android_asset/fail_page.html", shadow.getLastLoadedUrl());
		try (InputStream in = report.getAssets().open("fail_page.html")) {
			// The \A delimiter makes the Scanner return the whole stream as one token.
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("androidObject.reload()"));
		}
		// getJavascriptInterface returns a plain Object, so reload is invoked by reflection, as
		// the page's button would call it.
		Object js = shadow.getJavascriptInterface("androidObject");
		js.getClass().getMethod("reload").invoke(js);
		// The reload is polled with waitFor rather than asserted at once, until the report URL is
		// the last one loaded again.
		waitFor("the report again", () -> url.equals(shadow.getLastLoadedUrl()));
	}

	/** The page as the WebView would get it: through the build's proxy, to the stand-in. */
	private static String fetch(String url) throws Exception {
		// An empty body would make Scanner.next throw NoSuchElementException and fail the test.
		try (InputStream in = new URL(url).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
