/*
 * Opens each plug-in editor with WhatsAppData.openEditor, passing the host's capability bits and
 * an optional saved bundle. Each test checks what the screen loads, the rendered help dialog, and
 * the result intent produced by the save menu item. That intent carries the saved bundle and the
 * blurb. Depending on the capabilities passed, it may also carry the keys for variable
 * replacement, a requested timeout and the relevant variables. The last test calls BundleHelper
 * directly for the capability check and for merging variable bundles.
 */
package net.renroren.whatstasker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.renroren.whatstasker.WhatsAppData.openEditor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
	/**
	 * Extra names of the Locale and Tasker plug-in protocols that the result intents are checked
	 * for.
	 */
	private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
	private static final String REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
	private static final String TIMEOUT = "net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT";
	private static final String RELEVANT = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";

	/**
	 * Clicks the help menu item and returns the message of the dialog it shows, as rendered text
	 * rather than HTML source.
	 */
	private static String helpShown(Activity editor) {
		assertTrue(shadowOf(editor).clickMenuItem(R.id.action_help));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getMessage().toString();
	}

	/**
	 * Clicks save and requires the editor to finish with RESULT_OK; the returned intent is the
	 * editor's result.
	 */
	private static Intent saved(Activity editor) {
		assertTrue(shadowOf(editor).clickMenuItem(R.id.action_save));
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		return shadowOf(editor).getResultIntent();
	}

	@Test
	public void queryEditorLoadsSavesAndRefusesHostsWithoutVariables() {
		// With capability bits 16 alone, the query editor cancels at once; 4 | 16 below opens it.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(openEditor(EditQueryActivity.class, 16, null)).getResultCode());

		Bundle bundle = new Bundle();
		bundle.putBoolean("net.renroren.whatstasker.EXTRA_WAIT_FOR_MEDIA", true);
		EditQueryActivity editor = openEditor(EditQueryActivity.class, 4 | 16, bundle);
		assertTrue(((CheckBox) editor.findViewById(R.id.cb_wait_for_media)).isChecked());
		// The explanation follows the checkbox: it is visible while the box is checked and gone
		// once it is unchecked below.
		assertEquals(View.VISIBLE, editor.waitForMediaExplanation.getVisibility());
		assertEquals(15 * 4 - 1, ((LinearLayout) editor.findViewById(R.id.ll_relevant_variables)).getChildCount());
		String help = helpShown(editor);
		assertTrue(help.contains("%wt_groupsenderimage"));
		// No raw <li> remains, so the list markup was rendered rather than shown as text.
		assertFalse(help.contains("<li>"));

		((CheckBox) editor.findViewById(R.id.cb_wait_for_media)).setChecked(false);
		assertEquals(View.GONE, editor.waitForMediaExplanation.getVisibility());
		Intent result = saved(editor);
		assertFalse(result.getBundleExtra(BUNDLE).getBoolean("net.renroren.whatstasker.EXTRA_WAIT_FOR_MEDIA"));
		assertEquals("A WhatsApp message is received", result.getStringExtra(BLURB));
		// The relevant variables must be the whole relevant_variables_query array, in the same
		// order.
		assertArrayEquals(editor.getResources().getStringArray(R.array.relevant_variables_query),
				result.getStringArrayExtra(RELEVANT));
	}

	@Test
	public void sendEditorRefusesSpacesInTheContactIdAndSavesTheMessage() {
		Bundle bundle = new Bundle();
		bundle.putString("net.renroren.whatstasker.EXTRA_CONTACT_ID", "34600111222@s.whatsapp.net");
		bundle.putString("net.renroren.whatstasker.EXTRA_MESSAGE", "Hi %name");
		// Capability bits 8 | 32, with both a contact id and a message saved before.
		EditSendMessageActivity editor = openEditor(EditSendMessageActivity.class, 8 | 32, bundle);
		assertEquals("Hi %name", editor.messageEdit.getText().toString());
		assertTrue(helpShown(editor).contains("%wt_searchresultids1"));

		editor.contactNameEdit.setText("346 00");
		// A space inside the contact id is flagged at once, and save is then refused, so the
		// editor stays open.
		assertNotNull(editor.contactNameEdit.getError());
		shadowOf(editor).clickMenuItem(R.id.action_save);
		assertFalse(editor.isFinishing());
		// A trailing space is accepted; the saved id below shows it trimmed away.
		editor.contactNameEdit.setText("%wt_senderid ");
		assertNull(editor.contactNameEdit.getError());

		Intent result = saved(editor);
		Bundle send = result.getBundleExtra(BUNDLE);
		assertEquals("%wt_senderid", send.getString("net.renroren.whatstasker.EXTRA_CONTACT_ID"));
		assertEquals(0, send.getInt("net.renroren.whatstasker.EXTRA_PLUGIN_TYPE", -1));
		// Both text fields are listed, separated by one space, so the host replaces variables in
		// each of them.
		assertEquals("net.renroren.whatstasker.EXTRA_CONTACT_ID net.renroren.whatstasker.EXTRA_MESSAGE",
				send.getString(REPLACE_KEYS));
		assertEquals("To: %wt_senderid\nMessage: Hi %name", result.getStringExtra(BLURB));
		assertTrue(result.getIntExtra(TIMEOUT, 0) > 0);

		// Capability bits 0 and no saved bundle. With the last-id box checked, the contact field
		// is disabled, and neither replace keys nor a timeout are added.
		editor = openEditor(EditSendMessageActivity.class, 0, null);
		((CheckBox) editor.findViewById(R.id.cb_use_last_id)).setChecked(true);
		assertFalse(editor.contactNameEdit.isEnabled());
		result = saved(editor);
		assertTrue(result.getBundleExtra(BUNDLE).getBoolean("net.renroren.whatstasker.EXTRA_USE_LAST_ID"));
		assertNull(result.getBundleExtra(BUNDLE).getString(REPLACE_KEYS));
		assertFalse(result.hasExtra(TIMEOUT));
	}

	@Test
	public void searchEditorKeepsOneMatchKindAndNeedsVariablesAndWaiting() {
		// 2 | 8 lacks bit 32 and makes the search editor cancel; 2 | 8 | 32 below opens it.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(openEditor(EditSearchContactActivity.class, 2 | 8, null)).getResultCode());

		Bundle bundle = new Bundle();
		bundle.putString("net.renroren.whatstasker.EXTRA_CONTACT_NAME", "Ana");
		bundle.putInt("net.renroren.whatstasker.EXTRA_SEARCH_TYPE", 1);
		bundle.putBoolean("net.renroren.whatstasker.EXTRA_IGNORE_ACCENTS", true);
		EditSearchContactActivity editor = openEditor(EditSearchContactActivity.class, 2 | 8 | 32, bundle);
		// Search type 1 loads as the end radio button, and the ignore-accents flag loads as a
		// checked box.
		assertTrue(editor.endRadio.isChecked());
		assertTrue(editor.ignoreMarksCheckBox.isChecked());
		assertTrue(helpShown(editor).contains("%wt_searchresultnames1"));

		// Clicking the label toggles its checkbox, here from checked to unchecked.
		editor.findViewById(R.id.tv_ignore_marks).performClick();
		assertFalse(editor.ignoreMarksCheckBox.isChecked());
		RadioButton[] options = {editor.beginningRadio, editor.endRadio, editor.anywhereRadio, editor.exactRadio};
		int[] labels = {R.id.tv_beginning, R.id.tv_end, R.id.tv_anywhere, R.id.tv_exact};
		// Each label click must leave exactly its own radio button checked, with all the others
		// cleared.
		for (int i = 0; i < labels.length; i++) {
			editor.findViewById(labels[i]).performClick();
			for (int j = 0; j < options.length; j++) {
				assertEquals(i == j, options[j].isChecked());
			}
		}

		Intent result = saved(editor);
		Bundle search = result.getBundleExtra(BUNDLE);
		// The exact option, clicked last, is saved as search type 3.
		assertEquals(3, search.getInt("net.renroren.whatstasker.EXTRA_SEARCH_TYPE"));
		assertEquals(1, search.getInt("net.renroren.whatstasker.EXTRA_PLUGIN_TYPE"));
		assertEquals("net.renroren.whatstasker.EXTRA_CONTACT_NAME", search.getString(REPLACE_KEYS));
		// The blurb puts the name, the accent flag (No here) and the match kind on separate lines.
		assertEquals("Name: Ana\nIgnore accents: No\nMatch: Exact match", result.getStringExtra(BLURB));
		assertEquals(2, result.getStringArrayExtra(RELEVANT).length);
	}

	@Test
	public void updatePhotosEditorSavesItsAction() {
		// Capability bits 32 alone are enough for this editor, and its result carries a timeout.
		EditUpdatePhotosActivity editor = openEditor(EditUpdatePhotosActivity.class, 32, null);
		assertTrue(helpShown(editor).contains("%wt_senderimage"));
		Intent result = saved(editor);
		assertEquals(2, result.getBundleExtra(BUNDLE).getInt("net.renroren.whatstasker.EXTRA_PLUGIN_TYPE"));
		assertEquals("Updates the contact photos", result.getStringExtra(BLURB));
		assertTrue(result.hasExtra(TIMEOUT));
	}

	@Test
	public void hostCapabilitiesNeedEveryBitAndVariablesMerge() {
		Bundle extras = new Bundle();
		extras.putInt("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 2 | 4 | 16);
		// hostSupports needs every bit of the mask: 4 is in 2 | 4 | 16, but 8 | 4 fails because 8
		// is not; null extras support nothing.
		assertTrue(BundleHelper.hostSupports(extras, 4));
		assertTrue(BundleHelper.hostSupportsRelevantVariables(extras));
		assertFalse(BundleHelper.hostSupports(extras, 8 | 4));
		assertFalse(BundleHelper.hostSupports(null, 4));

		Bundle resultExtras = new Bundle();
		Bundle first = new Bundle();
		first.putString("%a", "1");
		// mergeBundles adds to the VARIABLES bundle already in the result extras instead of
		// replacing it, so %a and %b both remain.
		BundleHelper.mergeBundles(resultExtras, first);
		Bundle second = new Bundle();
		second.putString("%b", "2");
		BundleHelper.mergeBundles(resultExtras, second);
		assertEquals(2, resultExtras.getBundle("net.dinglisch.android.tasker.extras.VARIABLES").size());
	}
}
