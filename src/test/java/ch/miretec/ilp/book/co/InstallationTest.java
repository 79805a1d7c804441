package ch.miretec.ilp.book.co;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.co.ILPBookTypes.ContentState;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.syn.ILPDummyProgressIndicator;
import ch.miretec.ilp.co.ILPSettingsHelper;
import standin.SignInService;

/** The sample course installed as the portal installs it, and opened once imported. */
@RunWith(RobolectricTestRunner.class)
public class InstallationTest {

	@Rule
	public final SampleApp app = new SampleApp();

	/** The install orders the free course's licence at the stand-in, whose licence server grants none: the app shows its notice and downloads nothing. */
	@Test
	public void installEndsInTheLicenceRefusal() throws Exception {
		Activity activity = app.startApp();
		app.signIn();
		ILPEProduct course = ILPCourseManager.instance().fetchEProductByProductReference(SampleApp.PRODUCT);
		course.install(new ILPDummyProgressIndicator());
		assertTrue(new File(app.server.getStore(), "osc/orders/" + SignInService.DEFAULT_SUBJECT + ".json").isFile());
		assertTrue(app.settle(activity).contains("text=\"" + LocalizedString.getInstance().lookup("message.internalError") + "\""));
		assertFalse(ILPCourseManager.instance().fetchTopicDefinitionByFileReference(SampleApp.EPUB).getContentLoaded());
		assertEquals(ContentState.CONTENT_STATE_NOT_LOADED, ILPCourseManager.instance().fetchEProductByProductReference(SampleApp.PRODUCT).getContentStateEnum());
	}

	/** A signed-in user's start with the sample imported lands on its e-book, at the first page. */
	@Test
	public void importedSampleOpensAtItsFirstPage() throws Exception {
		app.startApp();
		app.signIn();
		ILPSettingsHelper.instance().setDashboardBeShownForCourse(app.importSample().getCourse()); // seen before (a first start on a phone shows the course's dashboard)
		app.startUi("");
		assertTrue(app.webViews().stream().anyMatch(view -> SampleApp.html(view).contains("Water evaporates from lakes and the sea")));
	}
}
