/*
 * Checks the start flow over two launches in one test. The first welcome screen leads to the
 * navigation screen, whose enter button opens the question list. The second launch goes straight
 * to the question list, which, with no user logged in, finishes and opens Login.
 */
package com.ixtalix.cloudbdoctor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ixtalix.cloudbdoctor.activity.ActStartNavigation;
import com.ixtalix.cloudbdoctor.activity.ActWelcome;
import com.ixtalix.cloudbdoctor.activity.personal.Login;
import com.ixtalix.cloudbdoctor.activity.questions.QuestionList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends StubTestBase {

	@Test
	public void firstRunShowsNavigationAndLaterRunReachesLogin() {
		ActWelcome first = Robolectric.buildActivity(ActWelcome.class).setup().get();
		waitFor("splash", first::isFinishing);
		Intent toNavigation = nextStarted(first);
		assertEquals(ActStartNavigation.class.getName(), toNavigation.getComponent().getClassName());
		ActStartNavigation navigation = Robolectric.buildActivity(ActStartNavigation.class, toNavigation).setup().get();
		navigation.findViewById(R.id.btn_enter).performClick();
		assertEquals(QuestionList.class.getName(), nextStarted(navigation).getComponent().getClassName());

		// This second launch follows the first in the same test and expects the navigation screen
		// to be skipped this time.
		ActWelcome later = Robolectric.buildActivity(ActWelcome.class).setup().get();
		waitFor("splash", later::isFinishing);
		Intent toList = nextStarted(later);
		assertEquals(QuestionList.class.getName(), toList.getComponent().getClassName());

		QuestionList list = Robolectric.buildActivity(QuestionList.class, toList).setup().get();
		waitFor("login opens", list::isFinishing);
		assertEquals(Login.class.getName(), nextStarted(list).getComponent().getClassName());
	}
}
