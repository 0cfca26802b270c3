/*
 * Drives the FAQ, About, Contact and tutorial screens under Robolectric through the host from the
 * base class, and checks what the user sees and what the app hands to other apps. Most tests start
 * with section, which picks a drawer section of Home by its title and returns the view it shows.
 * outside clears the host's record of outgoing intents, runs a tap and returns the first intent
 * recorded. Links meant for a browser are fetched through Screens.page, so those checks need the
 * backend serving the pages. Robolectric draws no frames, so pager slides and the tooltip fade are
 * run to their end by hand before anything is checked.
 */
package com.evvorix.fcframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.host.AppHost;
import com.evvorix.loyaltyapp.account.JobTestBase;
import com.evvorix.loyaltyapp.faq.FaqDetailActivity;
import com.evvorix.loyaltyapp.faq.FaqListFragment;
import com.evvorix.loyaltyapp.faq.FaqModel;
import com.evvorix.stdlib.LearnPager;
import com.evvorix.stdlib.ToolTip;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FAQ, About and Contact jobs F1 - F5 and the onboarding jobs O1, O2. */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceJobsTest extends JobTestBase {

    /**
     * Application context used to read the shown-once flags that the tutorial and tooltip tests
     * check after the user finishes them.
     */
    private final Context app = AppHost.app();

    /**
     * Returns the root view of the fragment that Screens.section places in Home's content frame
     * after picking the drawer item with this title.
     */
    private View section(String title) {
        return Screens.section(host, (HomeActivity) openHome(), title).getView();
    }

    /** Taps and returns what the app hands to an outside app (a browser, the dialer, the store). */
    private Intent outside(Runnable tap) {
        // Cleared first so that index 0 below is the intent from this tap and not one left over
        // from an earlier step.
        host.outside.clear();
        tap.run();
        // Fails the test if nothing reaches the record within the limit; if the tap sends several
        // intents, only the first is returned.
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 5000));
        return host.outside.get(0);
    }

    /**
     * Reads each adapter row's question in adapter order; a row that is not a FaqModel makes the
     * cast throw.
     */
    private static List<String> questions(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((FaqModel) list.getAdapter().getItem(i)).question);
        }
        return out;
    }

    @Test
    public void faqGoesFromTopicToAnswer() {
        ListView topics = section("Veelgestelde vragen").findViewById(R.id.faq_listview);
        // The topics arrive after a load, so the adapter is polled until it has rows before their
        // order is compared.
        assertTrue(host.runUntil(() -> topics.getAdapter().getCount() > 0, 10000));
        assertEquals(List.of("Sparen", "Bestellen", "Kan ik mijn account verwijderen?"), questions(topics));
        // Position 0 is the first topic, Sparen, which opens a FaqDetailActivity that lists that
        // topic's questions.
        topics.performItemClick(null, 0, 0);

        FaqDetailActivity topic = host.waitFor(FaqDetailActivity.class, 5000);
        // The topic screen's list only appears once its content is loaded, so it is polled for
        // instead of read right away.
        assertTrue(host.runUntil(() -> topic.findViewById(R.id.faq_listview) != null, 10000));
        assertEquals("Sparen", topic.getSupportActionBar().getTitle().toString());
        ListView sub = topic.findViewById(R.id.faq_listview);
        assertEquals(List.of("Hoe spaar ik punten?", "Hoe lang zijn mijn punten geldig?"), questions(sub));
        sub.performItemClick(null, 0, 0);

        // The answer screen is taken to be a new front activity that holds the answer view, so the
        // topic screen itself can never match.
        assertTrue(host.runUntil(() -> host.front() != topic && host.front().findViewById(R.id.faq_detail_answer) != null, 10000));
        // The content view's texts, in order, are the question and then its answer.
        assertEquals(List.of("Hoe spaar ik punten?", "Voer de code van de binnenkant van het dopje in op het scherm Sparen."),
                AppHost.texts(host.front().findViewById(R.id.faq_detail_content_view)));
    }

    @Test
    public void aboutShowsVersionAndRatesTheAppInTheStore() {
        View about = section("Over de app");
        assertEquals("Versie 1.0", ((TextView) about.findViewById(R.id.fc_about_version_number)).getText().toString());
        // The rate button sends no request of its own; it hands a view intent for the store page
        // to an outside app.
        Intent store = outside(() -> about.findViewById(R.id.fc_about_rate_button).performClick());
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evvorix.appelsientje", store.getDataString());
    }

    @Test
    public void aboutOpensThePrivacyPolicyTheBackendServes() throws IOException {
        View about = section("Over de app");
        Intent policy = outside(() -> about.findViewById(R.id.fc_about_privacy_policy_button).performClick());
        // page returns the status, a space, then the body, so the pattern checks for status 200
        // and the policy heading.
        assertTrue(Screens.page(policy).matches("200 .*<h1>Privacyverklaring</h1>.*"));
    }

    @Test
    public void aboutReplaysTheTutorial() {
        View about = section("Over de app");
        // The tutorial is replayed from its first step, whose title is checked below.
        about.findViewById(R.id.fc_about_show_tutorial_button).performClick();
        OnboardingActivity tutorial = host.waitFor(OnboardingActivity.class, 5000);
        assertNotNull(tutorial);
        assertEquals("Spaar punten", ((TextView) tutorial.findViewById(R.id.fc_onboarding_step_title)).getText().toString());
    }

    @Test
    public void contactOpensQuestionPageDialsAndLeadsToFaq() throws IOException {
        View contact = section("Contact");
        // Each question button opens its own backend page, and the pages are told apart by their
        // headings.
        Intent question = outside(() -> contact.findViewById(R.id.fc_contact_question_eurosparen).performClick());
        assertTrue(Screens.page(question).matches("200 .*<h1>Vraag over sparen</h1>.*"));
        question = outside(() -> contact.findViewById(R.id.fc_contact_question_assortment).performClick());
        assertTrue(Screens.page(question).matches("200 .*<h1>Vraag over het assortiment</h1>.*"));

        // The call button first shows a confirmation dialog; only its positive button hands the
        // dial intent out.
        contact.findViewById(R.id.fc_contact_call).performClick();
        Intent dial = outside(() -> host.press(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0800-0000000", dial.getDataString());

        // The front activity is kept so the test can see that declining the call brings a
        // different activity to the front.
        Activity home = host.front();
        contact.findViewById(R.id.fc_contact_call).performClick();
        // Declining the call leads to the FAQ, in a new HomeActivity whose content frame holds the
        // FAQ list.
        host.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.runUntil(() -> host.front() != home, 5000));
        HomeActivity faq = (HomeActivity) host.front();
        // Runs pending fragment transactions so findFragmentById sees the fragment the new Home
        // has just committed.
        faq.getSupportFragmentManager().executePendingTransactions();
        assertTrue(faq.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FaqListFragment);
    }

    /** Robolectric draws no frames: the clock goes on and the screen is drawn, so the pager ends its slide. */
    private static void draw(Activity activity) {
        // Idling the main looper by one second lets the work that waits on the clock run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        screen.draw(canvas);
        screen.draw(canvas);
    }

    @Test
    public void tutorialPagesThroughToDoneAndIsShownOnce() {
        // Launching Home here brings up the onboarding tutorial, which the test waits for.
        host.launch(HomeActivity.class);
        OnboardingActivity tutorial = host.waitFor(OnboardingActivity.class, 5000);
        TextView next = tutorial.findViewById(R.id.std_learn_next_button);
        ViewPager pager = tutorial.findViewById(R.id.std_learn_pager);
        // Each tap on next moves the pager by one page; draw ends the slide before the current
        // item is read.
        next.performClick();
        draw(tutorial);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Volgende", next.getText().toString());
        next.performClick();
        draw(tutorial);
        assertEquals(2, pager.getCurrentItem());
        // On the last page, index 2, the next button shows the finishing label and skip is hidden.
        assertEquals("Aan de slag", next.getText().toString());
        assertEquals(View.GONE, tutorial.findViewById(R.id.std_learn_skip_button).getVisibility());

        // A tap on the last page finishes the tutorial and records it as shown under the key
        // onboarding with number 1.
        next.performClick();
        assertTrue(tutorial.isFinishing());
        assertTrue(LearnPager.isShown(app, "onboarding", 1));
        // A new launch of Home has to stay in front, which shows that the tutorial does not open
        // again.
        HomeActivity again = host.launch(HomeActivity.class);
        host.settle();
        assertSame(again, host.front());
    }

    /**
     * Looks for the tooltip among the siblings of the floating action button and returns null when
     * none is attached, which is how the test sees it removed.
     */
    private static ToolTip tip(HomeActivity home) {
        ViewGroup parent = (ViewGroup) home.findViewById(R.id.home_fab).getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ToolTip) {
                return (ToolTip) parent.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void earnTipShowsUntilTheUserTapsIt() {
        HomeActivity home = (HomeActivity) openHome();
        ToolTip tip = tip(home);
        assertEquals("Voer hier je spaarcode in", ((TextView) tip.findViewById(R.id.std_tooltip_text)).getText().toString());
        // A tap dismisses the tip with a fade-out animation set on the tip itself.
        tip.performClick();
        // Robolectric draws no frames: the fade-out is run to its end by hand.
        Animation fade = tip.getAnimation();
        // The animation gets the tip's size and the screen's size, then is stepped at time 0 and
        // again at 1000 so it runs from its start to its end.
        fade.initialize(tip.getWidth(), tip.getHeight(), home.getWindow().getDecorView().getWidth(),
                home.getWindow().getDecorView().getHeight());
        fade.getTransformation(0, new Transformation());
        fade.getTransformation(1000, new Transformation());
        // Idling runs the work the finished fade left behind, after which the tip must be gone
        // from the parent.
        host.idle();
        assertNull(tip(home));
        // The tip is recorded as shown under the key earn with number 1, so the new Home below
        // shows no tip.
        assertTrue(ToolTip.isShown(app, "earn", 1));

        HomeActivity again = host.launch(HomeActivity.class);
        host.settle();
        assertNull(tip(again));
    }
}
