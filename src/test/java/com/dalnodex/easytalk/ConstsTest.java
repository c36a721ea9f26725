/*
 * Checks Consts.Methods' helpers with fixed inputs: address and name validation, keypad
 * conversion, hashing, time formatting, pinyin, smiley image spans, and parsing of a server list
 * into Consts.Https's static fields. Only getBestServerUrl changes shared state, and its test
 * shows that a null list keeps the previous servers.
 */
package com.dalnodex.easytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.Html;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Consts.Methods rules that registration, dialling, contacts and messages rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConstsTest {

	@Test
	public void addressRules() {
		assertTrue(Consts.Methods.IsPhoneNumber("+44 (7700) 900-123"));
		assertFalse(Consts.Methods.IsPhoneNumber("12a4"));
		assertFalse(Consts.Methods.IsPhoneNumber(""));
		assertFalse(Consts.Methods.IsPhoneNumber(null));
		assertTrue(Consts.Methods.IsEmailAddr("ann@mail.example"));
		assertFalse(Consts.Methods.IsEmailAddr("ann@"));
		assertFalse(Consts.Methods.IsEmailAddr(null));
		// The name limit is 16 characters: the first string is 16 long and the second 17.
		assertTrue(Consts.Methods.IsLegalName("sixteen chars ok"));
		assertFalse(Consts.Methods.IsLegalName("seventeen chars!!"));
		assertEquals("86123", Consts.Methods.strToNums("86123"));
		// Letters map to their keypad digits and punctuation is dropped; for example, F gives 3, L
		// gives 5 and O gives 6.
		assertEquals("18003569377", Consts.Methods.strToNums("1-800-FLOWERS"));
	}

	@Test
	public void keysAndTimes() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Consts.Methods.getMD5Str("abc"));
		// 125 s gives 02:05, and from an hour up an hours field is added: 3725 s is 1 h, 2 min and
		// 5 s.
		assertEquals("02:05", Consts.Methods.formatTime(125));
		assertEquals("01:02:05", Consts.Methods.formatTime(3725));
		// Han characters become pinyin syllables with no space between them, while other text,
		// quotes included, passes through unchanged.
		assertEquals("zhangsan O''Neil", Consts.Methods.getPinYin("张三 O''Neil"));
		assertEquals("", Consts.Methods.getPinYin(null));
	}

	@Test
	public void smileysBecomeImagesAndKeepEarlierSpans() {
		Spanned html = (Spanned) Html.fromHtml("<b>hi</b> (^_^) and (zzZ)");
		Spanned out = (Spanned) Consts.Methods.addSmileySpans(RuntimeEnvironment.getApplication(), html);
		// The text is unchanged; the two smileys become image spans, and the bold span from the
		// HTML survives.
		assertEquals(html.toString(), out.toString());
		assertEquals(2, out.getSpans(0, out.length(), ImageSpan.class).length);
		assertEquals(1, out.getSpans(0, out.length(), StyleSpan.class).length);
		// With a null context, the text still comes back unchanged.
		assertEquals("(zzZ)", Consts.Methods.addSmileySpans(null, "(zzZ)").toString());
	}

	@Test
	public void bestServersComeFromTheList() {
		// The lines of the list fill ET_SERVER1 and ET_SERVER2 in order.
		Consts.Methods.getBestServerUrl("a.server.example\nb.server.example");
		assertEquals("a.server.example", Consts.Https.ET_SERVER1);
		assertEquals("b.server.example", Consts.Https.ET_SERVER2);
		Consts.Methods.getBestServerUrl(null);
		assertEquals("a.server.example", Consts.Https.ET_SERVER1);
	}
}
