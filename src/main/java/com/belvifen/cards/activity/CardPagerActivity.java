/*
 * Shows the cards of one card box as swipeable pages and can read a card's question or answer
 * aloud. onCreate loads the cards from CardDatabase into the static cards array, using the box,
 * order, filter and optional category passed in the intent. CardPagerAdapter reads that same array
 * to build one CardFragment per page. The menu shares, edits or deletes the card on the current
 * page. When the edit screen or the speech-data installer returns, the activity restarts itself
 * with the current card's number so it reopens on that card.
 */
package com.belvifen.cards.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alpmann.cards.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.CardBoxFilter;
import com.belvifen.cards.model.CardBoxOrder;
import com.belvifen.cards.model.Category;

import app.base.BaseActivity;

import app.callback.ConfirmCallback;

import app.db.CardDatabase;

import app.cardui.CardFragment;

import java.util.Locale;

import app.log.AppLog;

import app.ui.DialogUtils;
import app.ui.TextHelper;

public class CardPagerActivity extends BaseActivity implements TextToSpeech.OnInitListener
{
	/**
	 * Static, so the adapter and every CardPagerActivity instance share one array; each onCreate
	 * that finds cards replaces it.
	 */
	protected static Card[] cards;
	private ViewPager viewPager;

	CardPagerAdapter pagerAdapter;
	private TextToSpeech questionTts, answerTts;
	private Locale questionLocale, answerLocale;
	/**
	 * Cached setLanguage results. They start at 0, which is TextToSpeech.LANG_AVAILABLE, so they
	 * count as usable until setLanguage reports otherwise.
	 */
	private int questionTtsResult, answerTtsResult;
	/**
	 * Make setLanguage run only on the first speak call per field; onCreate resets them to false.
	 */
	private boolean questionLanguageSet, answerLanguageSet;
	/**
	 * Starts at 0, which equals TextToSpeech.SUCCESS, so onCreate can create the engines before
	 * any onInit has run. Both engines report to the same onInit, so whichever reports last sets
	 * this value.
	 */
	private int ttsInitStatus;
	private CardBox cardBox;
	private final int successCode = TextToSpeech.SUCCESS;
	/**
	 * Request code for the speech-data installer; 0 is used by editCard. onActivityResult restarts
	 * the activity for both.
	 */
	private final int installTtsDataRequestCode = 1;

	private void confirmDeleteCard()
	{
		DialogUtils.showConfirmDialog(CardPagerActivity.this,
			getString(R.string.delete_card),
			getString(R.string.delete_card_really),
			getString(R.string.delete),
			getString(R.string.cancel), new ConfirmCallback()
			{
				@Override
				public void onConfirm(boolean confirmed)
				{
					if (confirmed)
					{
						// The card is marked deleted by a cardNbr condition on the page currently
						// shown, and the pager is then closed rather than refreshed.
						CardDatabase.getInstance(CardPagerActivity.this).markCardsDeleted("cardNbr='" + CardPagerActivity.cards[viewPager.getCurrentItem()].cardNbr + "'", null);
						CardPagerActivity.this.finish();
					}
				}
			});
	}

	private void editCard()
	{
		Intent intent = new Intent(CardPagerActivity.this, ActivityEditCard.class);
		// The box is loaded again by the "boxID" extra, so the edit screen gets the box as the
		// database holds it now.
		intent.putExtra("cardBox", CardDatabase.getInstance(CardPagerActivity.this).getCardBox(getIntent().getExtras().getString("boxID")));
		intent.putExtra("card", CardPagerActivity.cards[viewPager.getCurrentItem()]);
		intent.putExtra("mode", "editing");
		// Request code 0 makes onActivityResult restart this activity on the edited card.
		startActivityForResult(intent, 0);
	}

	private void refreshPager()
	{
		pagerAdapter.notifyDataSetChanged();
	}

	private void setupPager(int cursorPosition)
	{
		// Keeps one page on each side of the current page alive.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(pagerAdapter);
		// setCurrentItem runs before the listener is added below, so choosing the start page does
		// not trigger onPageSelected.
		viewPager.setCurrentItem(cursorPosition);
		AppLog.log("*** Wir sind an position %d", cursorPosition);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				AppLog.log("### Seitenposition: " + position);
				// Stops speech from the previous card so it does not keep playing over the newly
				// selected page.
				if (questionTts != null && questionTts.isSpeaking())
					questionTts.stop();
				if (answerTts != null && answerTts.isSpeaking())
					answerTts.stop();
				viewPager.requestLayout();
			}
		});
	}

	private void tintMenuItem(MenuItem itemToTint, int res)
	{
		SpannableString tintedTitle = new SpannableString(itemToTint.getTitle().toString());
		// The color span covers the whole title, from index 0 to its length.
		tintedTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, res)), 0, tintedTitle.length(), 0);
		itemToTint.setTitle(tintedTitle);
	}


	private void shareCard()
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);

		// The shared text is the card_link_prefix string followed by the current card's number.
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.card_link_prefix)
				+ cards[viewPager.getCurrentItem()].cardNbr);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
	}

	@TargetApi(21)
	private void speakWith(TextToSpeech tts, String text)
	{
		// QUEUE_FLUSH drops any pending speech on this engine. The utterance id is this activity's
		// hash code as a string.
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "" + hashCode());
	}

	@SuppressWarnings("SpellCheckingInspection")
	public void speak(String text, String field)
	{
		AppLog.log("*** Speak: " + text);

		if (ttsInitStatus != successCode)
		{
			AppLog.log("TTS: NO SUCCESS.");
			return;
		}

		//
		// Setting the language used for TTS in this cardbox. If Android hasn't the language available
		// we showing an "Install TTS" dialog.
		//
		if (questionTts != null && field.equals("q"))
		{
			// The language is set lazily on first use. questionTts only exists when questionLocale
			// was parsed, so a null locale here means nothing is spoken.
			if (!questionLanguageSet && ttsInitStatus == successCode && questionLocale != null)
			{
				AppLog.log("Setting question language for TTS object.");
				//noinspection ConstantConditions
				questionTtsResult = questionTts.setLanguage(questionLocale);
				// A missing language is offered for installation once, below.
				if (questionTtsResult != TextToSpeech.LANG_MISSING_DATA && questionTtsResult != TextToSpeech.LANG_NOT_SUPPORTED)
					AppLog.log("TTS for question should work fine");
				questionLanguageSet = true;
			}
			// The cached result is checked on every call, so a failed language sends each later
			// call to the installer until onCreate runs again.
			if (questionTtsResult != TextToSpeech.LANG_MISSING_DATA && questionTtsResult != TextToSpeech.LANG_NOT_SUPPORTED)
			{
				if (questionTts.isSpeaking())
				{
					questionTts.stop();
				}
				else
				{
					AppLog.log("*** Wir sprechen schon - question.");
					speakWith(questionTts, text);
				}
			}
			else
			{
				Intent installTTSIntent = new Intent();
				installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivityForResult(installTTSIntent, installTtsDataRequestCode);
			}
		}
		else if (answerTts != null && field.equals("a"))
		{
			// Same lazy setup as the question branch, using the answer engine and locale.
			if (!answerLanguageSet && ttsInitStatus == successCode && answerLocale != null)
			{
				AppLog.log("Setting answer language for TTS object.");
				//noinspection ConstantConditions
				answerTtsResult = answerTts.setLanguage(answerLocale);
				// A missing language is offered for installation once, below.
				if (answerTtsResult != TextToSpeech.LANG_MISSING_DATA && answerTtsResult != TextToSpeech.LANG_NOT_SUPPORTED)
					AppLog.log("TTS for answer should work fine");
				answerLanguageSet = true;
			}
			if (answerTtsResult != TextToSpeech.LANG_MISSING_DATA && answerTtsResult != TextToSpeech.LANG_NOT_SUPPORTED)
			{
				if (answerTts.isSpeaking())
				{
					answerTts.stop();
				}
				else
				{
					AppLog.log("*** Wir sprechen schon - answer.");
					speakWith(answerTts, text);
				}
			}
			else
			{
				//We're missing the needed TTS library for this language - prompting the user to install it.
				Intent installTTSIntent = new Intent();
				installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivityForResult(installTTSIntent, installTtsDataRequestCode);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so a cancelled edit or install also restarts the activity.
		if (requestCode == 0 || requestCode == installTtsDataRequestCode)
		{
			// Restart the activity on the current card so the cards are loaded again
			Intent restartIntent = getIntent();
			// onCreate looks this cardID up in the reloaded list. For example, if the card is now
			// at index 3, the pager opens at 3.
			restartIntent.putExtra("cardID", cards[viewPager.getCurrentItem()].cardNbr);
			finish();
			startActivity(restartIntent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CardDatabase db = CardDatabase.getInstance(this);
		String boxID = getIntent().getExtras().getString("boxID"),
				orderString = getIntent().getExtras().getString("order");
		CardBoxOrder order = new CardBoxOrder(orderString, this);
		String filterString = getIntent().getExtras().getString("filter");
		CardBoxFilter filter = new CardBoxFilter(filterString, this);
		Category category = getIntent().hasExtra("category") ? (Category) getIntent().getExtras().getSerializable("category") : null;

		cardBox = db.getCardBox(boxID);

		// Cards are chosen from this box by the given order and filter, and limited to the
		// category when one was passed.
		cards = CardDatabase.getInstance(this).getCards(cardBox, order, filter, category);

		if (cards == null || cards.length == 0)
		{
			DialogUtils.showMessageDialog(this, getString(R.string.no_card_found), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					CardPagerActivity.this.finish();
				}
			});
			// With no cards, the layout and pager are never set up, so viewPager stays null until
			// the dialog closes the activity.
			return;
		}

		int cursorPosition = getIntent().getExtras().getInt("position");

		// A cardID extra overrides the "position" extra. If no card matches, the position extra
		// stays in effect.
		if (getIntent().hasExtra("cardID"))
		{
			String cardID = getIntent().getExtras().getString("cardID");
			int i = 0;
			for (Card card : cards)
			{
				if (card.cardNbr.equals(cardID))
				{
					cursorPosition = i;
					break;
				}
				i++;
			}
		}

		setContentView(R.layout.card_pager);
		pagerAdapter = new CardPagerAdapter(getSupportFragmentManager());
		refreshPager();

		// Falls back to the first card when the position is past the end. For example, with 5
		// cards and position 7, the pager starts at 0.
		if (cursorPosition >= cards.length || cards[cursorPosition] == null)
			cursorPosition = 0;

		String questionLanguage = cardBox.questionLanguage;
		String answerLanguage = cardBox.answerLanguage;

		if (questionLanguage != null && !questionLanguage.equals(""))
			questionLocale = TextHelper.parseLocale(questionLanguage);
		if (answerLanguage != null && !answerLanguage.equals(""))
			answerLocale = TextHelper.parseLocale(answerLanguage);

		// The engines are created only for sides that have a language set on the box.
		if (questionTts == null && ttsInitStatus == successCode && questionLocale != null)
		{
			AppLog.log("Creating question tts object.");
			questionTts = new TextToSpeech(getAppContext(), this);
		}
		if (answerTts == null && ttsInitStatus == successCode && answerLocale != null)
		{
			AppLog.log("Creating answer tts object.");
			answerTts = new TextToSpeech(getAppContext(), this);
		}

		// Clearing these makes the next speak call for each side set its language on the engine
		// again.
		questionLanguageSet = false;
		answerLanguageSet = false;

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		setupPager(cursorPosition);
		refreshPager();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_card, menu);

		// Only visibility changes; the icons and tints below are still applied to hidden items.
		if (!cardBox.editAllowed)
		{
			MenuItem item = menu.findItem(R.id.card_menu_edit);
			item.setVisible(false);
			item = menu.findItem(R.id.card_menu_delete);
			item.setVisible(false);
		}

		menu.findItem(R.id.card_menu_share).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_share_alt)
			.actionBarSize().colorRes(R.color.belvifen_actionbar_control_element_text));

		menu.findItem(R.id.card_menu_edit).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_edit)
			.actionBarSize().colorRes(R.color.belvifen_font_gray_medium));

		menu.findItem(R.id.card_menu_delete).setIcon(new IconDrawable(this, FontAwesomeIcons.fa_trash)
			.actionBarSize().colorRes(R.color.belvifen_font_gray_medium));

		tintMenuItem(menu.findItem(R.id.card_menu_share), R.color.belvifen_font_gray_medium);
		tintMenuItem(menu.findItem(R.id.card_menu_edit), R.color.belvifen_font_gray_medium);
		tintMenuItem(menu.findItem(R.id.card_menu_delete), R.color.belvifen_font_gray_medium);

		// MenuBuilder is needed so icons are shown for items in the overflow menu as well.
		if (menu instanceof MenuBuilder)
		{
			MenuBuilder m = (MenuBuilder) menu;
			m.setOptionalIconsVisible(true);
		}

		return true;
	}

	@Override
	public void onDestroy()
	{
		// stop and then shutdown release each engine that was created; sides without a language
		// have no engine.
		if (questionTts != null)
		{
			questionTts.stop();
			questionTts.shutdown();
		}

		if (answerTts != null)
		{
			answerTts.stop();
			answerTts.shutdown();
		}

		super.onDestroy();
	}

	@Override
	public void onInit(int status)
	{
		AppLog.log("Running onInit.");
		ttsInitStatus = status;
		if (status == TextToSpeech.SUCCESS)
			AppLog.log("Initialization of TTS was successful.");
		else
			AppLog.log("Initialization of TTS failed with status: %s", status);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.card_menu_share:
				shareCard();
				return true;
			case R.id.card_menu_edit:
				editCard();
				return true;
			case R.id.card_menu_delete:
				confirmDeleteCard();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		// Stops speaking when the activity leaves the foreground; the engines stay alive until
		// onDestroy.
		if (questionTts != null)
			questionTts.stop();
		if (answerTts != null)
			answerTts.stop();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AppLog.log("*** onResume");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AppLog.log("*** onStart");
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * FragmentStatePagerAdapter discards fragments that go out of range and calls getItem again
	 * when a page returns, so each fragment is rebuilt from the static cards array.
	 */
	class CardPagerAdapter extends FragmentStatePagerAdapter
	{
		public CardPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			// Reads the shared static array, so this count is always the length of the list loaded
			// by the latest onCreate.
			return CardPagerActivity.cards.length;
		}

		@Override
		public Fragment getItem(int position)
		{
			AppLog.log("***** Setting cursor to position " + position + " which has card: " + cards[position]);

			CardFragment cardFragment = new CardFragment();

			// The card's stored learning statistics and planning fields are copied into the
			// fragment before it is shown.
			cardFragment.setCardBoxNbr(CardPagerActivity.cards[position].cardBoxNbr);
			cardFragment.setCardNbr(CardPagerActivity.cards[position].cardNbr);
			cardFragment.setLearningLevel(CardPagerActivity.cards[position].knownInPlannedRow);
			cardFragment.setKnownCount(CardPagerActivity.cards[position].timesKnown);
			cardFragment.setHalfKnownCount(CardPagerActivity.cards[position].timesHalfKnown);
			cardFragment.setNotKnownCount(CardPagerActivity.cards[position].timesNotKnown);
			cardFragment.setPosition(CardPagerActivity.cards[position].knownLastTime);
			cardFragment.setLastPlayed(CardPagerActivity.cards[position].lastPlannedPlayed);
			cardFragment.setPlayedTimestamp(CardPagerActivity.cards[position].lastPlannedPlayedTs);
			cardFragment.setTotalCount(CardPagerActivity.cards[position].repetition);
			// Any card marked selectedForLearning is shown with a session count of 1; every other
			// card gets 0.
			cardFragment.setSessionCount(CardPagerActivity.cards[position].selectedForLearning ? 1 : 0);
			AppLog.log("Question language of cardbox: " + cardBox.questionLanguage);
			AppLog.log("Answer language of cardbox: " + cardBox.answerLanguage);
			// The fragment gets the box language strings, while speech itself goes through this
			// activity's speak method.
			cardFragment.setTtsQuestion(cardBox.questionLanguage);
			cardFragment.setTtsAnswer(cardBox.answerLanguage);

			// Arguments give the fragment its card number and its place in the list, so it can
			// show a position such as card 3 of 10.
			Bundle args = new Bundle();
			args.putString("cardNbr", cards[position].cardNbr);
			args.putInt("cardPos", position);
			args.putInt("cardsCount", cards.length);

			cardFragment.setArguments(args);
			return cardFragment;
		}
	}
}
