/*
 * Shows one chat, either one-to-one or a multi-user room, inside the contact-list activity. It
 * loads the history through a loader, sends typed text through the message manager, and refreshes
 * its adapters when chat or account events arrive. newInstance packs account and user into the
 * arguments, and onCreate reads them and sets isMUC, which then decides what onCreateView and
 * setButtonListeners build; nickname autocomplete is wired only for rooms. The loader started in
 * onCreateView reports to onLoadFinished, which swaps out the loading frame and binds the
 * activity's occupant drawer through setupUserDrawer. Event listeners are added in onResume and
 * removed in onPause and onDestroy.
 */
package com.lanlalio.android.ui.fragments;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.omerta.lanlalio.R;
import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.SettingsManager;
import com.lanlalio.android.data.account.OnAccountChangedListener;
import com.lanlalio.android.data.extension.muc.MUCManager;
import com.lanlalio.android.data.extension.muc.Occupant;
import com.lanlalio.android.data.loader.ChatLoader;
import com.lanlalio.android.data.message.AbstractChat;
import com.lanlalio.android.data.message.MessageItem;
import com.lanlalio.android.data.message.MessageManager;
import com.lanlalio.android.data.message.OnChatChangedListener;
import com.lanlalio.android.data.notification.NotificationManager;
import com.lanlalio.android.ui.OmertaContactList;
import com.lanlalio.android.ui.adapter.OmertaAutoCompleteAdapter;
import com.lanlalio.android.ui.adapter.LanlaLioAdapter;
import com.lanlalio.android.ui.adapter.OmertaOccupantListAdapter;
import com.lanlalio.android.ui.dialog.OmertaMucOptionsDialog;
import com.lanlalio.android.ui.dialog.OmertaOccupantDialog;
import com.lanlalio.android.ui.dialog.OmertaOccupantListDialog;
import com.lanlalio.android.utils.StringUtils;
import com.lanlalio.xmpp.muc.Affiliation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LanlaLioFragment extends Fragment implements
		OnChatChangedListener,
		LoaderManager.LoaderCallbacks<ArrayList<MessageItem>>,
		OmertaMucOptionsDialog.OnSearch,
		OnAccountChangedListener {

	/**
	 * Both views belong to the hosting activity and are borrowed in onCreate, so they outlive this
	 * fragment.
	 */
	private ListView userList;
	private EditText userSearch;
	private String user, account;
	private ListView suggestion;
	/**
	 * Set once in onCreate from whether the MUC manager holds this room. It gates the autocomplete
	 * box and the admin check on long press.
	 */
	private boolean isMUC = false;
	/**
	 * True from a qualifying "@" until the text is emptied or ends in a space; nickFilter holds
	 * the characters typed after that "@".
	 */
	private boolean isWriteNick = false;
	private String nickFilter = "";
	private int nickStart;
	private int filterCount;
	private static final int MINIMUM_MESSAGES_TO_LOAD = 10;
	/**
	 * Positions of search matches taken from the chat adapter. It is refreshed on every search
	 * keystroke and set to null when the search bar is closed.
	 */
	private List<Integer> searchPosition;
	private final static String ACTION_ATTENTION = "com.lanlalio.android.data.ATTENTION";

	private LanlaLioAdapter lanlaLioAdapter;
	private OmertaAutoCompleteAdapter adapter;
	private OmertaOccupantListAdapter userListAdapter;
	private AnimationDrawable loadingAnimation;

	private View rootView;
	private Button bOptions;
	private ImageButton bSend;
	private ImageView loadingImage;
	private EditText editView;
	private ListView listView;
	private FrameLayout loadingLayout;
	private RelativeLayout fragmentLayout;
	/**
	 * Index into searchPosition that the arrow buttons move. Each search change resets it to the
	 * last match, or to -1 when nothing matches.
	 */
	private int chatSearchCount;

	/**
	 * The values go into the arguments bundle under "account" and "user" rather than fields, so
	 * they are still there when the framework recreates the fragment.
	 */
	public static final LanlaLioFragment newInstance(String account,
			String user) {
		LanlaLioFragment fragment = new LanlaLioFragment();
		final Bundle arguments = new Bundle(2);
		arguments.putString("account", account);
		arguments.putString("user", user);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast means this fragment can be hosted only by OmertaContactList; any other activity
		// throws ClassCastException here.
		userList = ((OmertaContactList) getActivity()).userList;
		userSearch = ((OmertaContactList) getActivity()).userSearch;
		getActivity().invalidateOptionsMenu();
		user = getArguments().getString("user");
		account = getArguments().getString("account");
		// Must be known before onCreateView, which builds the suggestion box and may rejoin the
		// room only when this is true.
		isMUC = MUCManager.getInstance().hasRoom(account, user);
		// The title is the text before the first "@", upper-cased, so "room@host" shows "ROOM".
		// Text without "@" is used whole.
		getActivity().getActionBar().setTitle(
				StringUtils.toUpperCase(user.split("@")[0]));
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflating with a null parent ignores the layout params of the XML root.
		rootView = inflater.inflate(R.layout.omerta_chat_viewer, null);
		fragmentLayout = ((RelativeLayout) this.rootView
				.findViewById(R.id.rl_fragment_layout));
		loadingLayout = ((FrameLayout) this.rootView
				.findViewById(R.id.load_layout));
		loadingImage = ((ImageView) this.rootView.findViewById(R.id.iv_loading));
		// The image background must be an AnimationDrawable; it is started in onCreateLoader and
		// stopped in onLoadFinished.
		loadingAnimation = (AnimationDrawable) loadingImage.getBackground();

		bSend = ((ImageButton) this.rootView.findViewById(R.id.chat_send));
		bOptions = ((Button) this.rootView.findViewById(R.id.btn_options));
		editView = ((EditText) this.rootView.findViewById(R.id.chat_input));
		listView = ((ListView) this.rootView
				.findViewById(R.id.lv_chat_message));

		if (isMUC) {
			suggestion = ((ListView) this.rootView
					.findViewById(R.id.suggestion_box));
			adapter = new OmertaAutoCompleteAdapter(getActivity(), account,
					user);
			suggestion.setAdapter(adapter);
			// Fills the suggestion list with an empty filter before anything is typed.
			adapter.onChange();

			AbstractChat abstractChat = MessageManager.getInstance()
					.getChat(account, user);
			// An existing but inactive room chat is rejoined. A null chat means none exists yet,
			// and nothing is done.
			if (abstractChat != null && !abstractChat.isActive())
				MUCManager.getInstance().joinRoom(abstractChat.getAccount(),
						abstractChat.getUser(), true);
		}
		lanlaLioAdapter = new LanlaLioAdapter(getActivity(),
				getArguments().getString("user"),
				getArguments().getString("account"));
		listView.setAdapter(lanlaLioAdapter);

		// Runs after every view is found and isMUC is set, because the listeners use both.
		setButtonListeners();

		// Loader id 0: if a loader with this id already exists it is reused and its data delivered
		// again; otherwise onCreateLoader builds one.
		getLoaderManager().initLoader(0, null, this);
		return this.rootView;
	}
 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	public void onResume() {
		super.onResume();

		if (listView != null)
			listView.smoothScrollToPosition(listView.getCount() - 1);
		
		// The chat is now on screen, so its pending message notification is dropped and the
		// message manager is told which chat is visible.
		NotificationManager.getInstance().removeMessageNotification(account, user);
		
		MessageManager.getInstance().setVisibleChat(account, user);

		// Registered only while resumed, so onChatChanged and onAccountsChanged run only while the
		// fragment is in the foreground.
		Application.getInstance().addUIListener(OnChatChangedListener.class, this);
		Application.getInstance().addUIListener(OnAccountChangedListener.class, this);
	}

	public void onPause() {
		Application.getInstance().removeUIListener(OnChatChangedListener.class, this);
		Application.getInstance().removeUIListener(OnAccountChangedListener.class, this);
		super.onPause();
	}

	public void onDestroy() {
		Application.getInstance().removeUIListener(OnChatChangedListener.class, this);
		Application.getInstance().removeUIListener(OnAccountChangedListener.class, this);
		// The activity's search field outlives the fragment, so the watcher that filters this
		// fragment's occupant adapter is detached here.
		userSearch.removeTextChangedListener(textWatcher);
		super.onDestroy();
	}

	private void setButtonListeners() {

		bSend.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Every send first records a screen view with the analytics tracker, even when
				// sendMessage then finds only blank text.
				Tracker t = Application.getInstance().getTracker();
				t.setScreenName("com.omerta.lanlalio.android.ui.OmertaContactList");
				t.send((new HitBuilders.ScreenViewBuilder()).build());
				sendMessage();
			}
		});

		bOptions.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The dialog is told whether this is a room. Its search choice calls back
				// onSearch, and its list choice opens the occupant list for this chat.
				OmertaMucOptionsDialog dialog = new OmertaMucOptionsDialog(getActivity(), isMUC);
				dialog.setOnSearchClickListener(LanlaLioFragment.this);
				dialog.setOnListClickListener(new OmertaMucOptionsDialog.OnList() {
					public void onList() {
						new OmertaOccupantListDialog(getActivity(), account, user).show();
					}
				});
				dialog.show();
			}
		});

		if (isMUC) {

			// Typing "@" at the start or after a space opens the nickname suggestions
			editView.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					// Starts nickname mode when the last character is "@" and it is either the
					// only character or follows a space: "hi @" qualifies, "mail@" does not.
					if ((s.length() >= 1)
							&& Character.toString(s.charAt(s.length() - 1))
									.equals("@")
							&& (s.length() == 1 || Character.toString(
									s.charAt(s.length() - 2)).equals(" "))) {

						isWriteNick = true;
						nickFilter = "";
						// filterCount tracks the expected text length while a nickname is typed,
						// and nickStart marks the position just after the "@".
						filterCount = s.length();
						nickStart = s.length();
						suggestion.setVisibility(View.VISIBLE);

						adapter.setFilterString(nickFilter);
						adapter.onChange();

					} else if ((s.length() == 0)
							|| Character.toString(s.charAt(s.length() - 1))
									.equals(" ")) {
						isWriteNick = false;
						suggestion.setVisibility(View.GONE);
						nickFilter = "";
						adapter.setFilterString(nickFilter);
						adapter.onChange();
					}

					// Only the last character is read. A length below filterCount counts as a
					// deletion, anything else as one typed character. With "hi @" filterCount is
					// 4; typing "b" gives length 5, so "b" is appended and filterCount becomes 5.
					// Going from "hi @bo" back to "hi @b" gives 6 > 5, so nickFilter drops to "b".
					if (isWriteNick) {
						if (!Character.toString(s.charAt(s.length() - 1))
								.equals("@")) {
							if (filterCount > s.length()) {
								if (nickFilter.length() > 1) {
									filterCount--;
									nickFilter = nickFilter.substring(0,
											nickFilter.length() - 1);
									adapter.setFilterString(nickFilter);
									adapter.onChange();
								} else if (nickFilter.length() == 1) {
									filterCount--;
									nickFilter = "";
									adapter.setFilterString(nickFilter);
									adapter.onChange();
								}
							} else {
								nickFilter = nickFilter
										+ String.valueOf(s.charAt(s.length() - 1));
								filterCount++;
								adapter.setFilterString(nickFilter);
								adapter.onChange();
							}

						}
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void afterTextChanged(Editable s) {

				}
			});

			suggestion
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The suggestion list holds Occupant items from the autocomplete
							// adapter.
							Occupant occupant = (Occupant) parent
									.getItemAtPosition(position);
							// Keeps the text up to and including the "@" and replaces what follows
							// with the nickname. With nickStart 4, "hi @bo" becomes "hi @bob ".
							String text = editView
									.getText()
									.toString()
									.substring(0, nickStart)
									+ occupant.getNickname();
							editView.setText(text);
							editView.append(" ");
							editView.setSelection(editView.getText().length());
							isWriteNick = false;
							nickFilter = "";
							suggestion.setVisibility(View.GONE);

						}
					});
		}

	}

	/**
	 * Runs each time search is picked in the options dialog. It shows the search bar, wires its
	 * field and the three buttons, then focuses the field and forces the keyboard open.
	 */
	private void setSearch() {

		final LinearLayout searchLayout = (LinearLayout) this.rootView
				.findViewById(R.id.search_layout);
		final ImageButton nextTopic = (ImageButton) this.rootView
				.findViewById(R.id.btn_up);
		final ImageButton previousTopic = (ImageButton) this.rootView
				.findViewById(R.id.btn_down);
		final ImageButton close = (ImageButton) this.rootView
				.findViewById(R.id.btn_close);
		final EditText search = (EditText) this.rootView
				.findViewById(R.id.et_search);

		search.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String filter = s.toString();
				// Each keystroke filters the chat adapter and takes its new match positions. The
				// index goes to the last match, and the list scrolls to its final row.
				lanlaLioAdapter.setFilterString(filter);
				lanlaLioAdapter.onChange();
				searchPosition = lanlaLioAdapter.getSearchPosition();
				chatSearchCount = searchPosition.size() - 1;

				listView.smoothScrollToPosition(lanlaLioAdapter.getCount() - 1);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});

		// The down button moves the index one match toward the end of the list and clamps it at
		// the last match. With 3 matches, index 2 becomes 3, which fails the size test and is
		// reset to 2.
		previousTopic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chatSearchCount++;
				if (chatSearchCount < searchPosition.size()) {
					int pos = searchPosition.get(chatSearchCount);
					listView.smoothScrollToPosition(pos);
				} else if (chatSearchCount > searchPosition.size() - 1) {
					chatSearchCount = searchPosition.size() - 1;
					listView.getMaxScrollAmount();
				}
			}
		});
		nextTopic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves one match back, down to the first one. The index never goes below 0.
				chatSearchCount--;
				if (chatSearchCount >= 0 && searchPosition.size() > 0) {
					int pos = searchPosition.get(chatSearchCount);
					listView.smoothScrollToPosition(pos);
				} else if (chatSearchCount < 0) {
					chatSearchCount = 0;
				}
			}
		});

		// setText("") fires the field's watcher, which reloads the positions and the index before
		// searchPosition is cleared below.
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lanlaLioAdapter.setFilterString("");
				chatSearchCount = 0;
				search.setText("");
				searchPosition = null;
				searchLayout.setVisibility(View.GONE);
				listView.smoothScrollToPosition(lanlaLioAdapter.getCount() - 1);
			}
		});

		// Gives the arrow buttons a list to index before the first keystroke, including after a
		// close set it to null.
		searchPosition = lanlaLioAdapter.getSearchPosition();
		searchLayout.setVisibility(View.VISIBLE);
		search.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Strips only spaces and '\n' from both ends, unlike String.trim, which also strips tabs and
	 * other control characters. "  hi\n" becomes "hi"; text that is empty after trimming sends
	 * nothing and stays in the field.
	 */
	private void sendMessage() {
		String text = editView.getText().toString();

		// Trim leading and trailing spaces and newlines
		int st = 0, en = text.length();
	    for (; st < en && (text.charAt(st) == ' ' || text.charAt(st) == '\n'); st++);
	    for (; st < en && (text.charAt(en - 1) == ' ' || text.charAt(en - 1) == '\n'); en--);
		text = text.substring(st, en);

		if ("".equals(text)) {
			return;
		}
		editView.setText("");
		sendMessage(text);

		// The keyboard is hidden when the setting is always, or when it is landscape and the
		// landscape resource flag is true.
		if (SettingsManager.chatsHideKeyboard() == SettingsManager.ChatsHideKeyboard.always
				|| (getResources().getBoolean(R.bool.landscape) && SettingsManager
						.chatsHideKeyboard() == SettingsManager.ChatsHideKeyboard.landscape)) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
		}
	}

	private void sendMessage(String text) {

		// The adapter is refreshed right after the message manager takes the message, so the sent
		// text appears at once.
		MessageManager.getInstance().sendMessage(account, user, text);
		lanlaLioAdapter.onChange();
	}

	private void setupUserDrawer() {
		// The adapter is created once and reused on later calls from onLoadFinished and
		// onFragmentRemoved; the activity's search field keeps one watcher of this fragment.
		if (userListAdapter == null) {
			userListAdapter = new OmertaOccupantListAdapter(getActivity(),
					account, user);
		}
		userListAdapter.onChange();
		userList.setAdapter(userListAdapter);
		userSearch.removeTextChangedListener(textWatcher);
		userSearch.addTextChangedListener(textWatcher);

		// A tap inserts a mention of the occupant unless its nickname equals the account's part
		// before "@". For "me@host" that part is "me", so your own entry is skipped.
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				((OmertaContactList) getActivity()).closeDrawers();
				
				final Occupant occupant = (Occupant) parent.getAdapter().getItem(position);

				if (!occupant.getNickname().equals(account.split("@")[0])) {
					occupantSelection(occupant.getNickname().split("@")[0]);
				}
			}
		});

		// A long press opens the occupant dialog only when your own occupant in this room is admin
		// or owner, and returns true to consume the event. In every other case it returns false
		// and leaves the event unconsumed.
		userList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				((OmertaContactList) getActivity()).closeDrawers();
				
				final Occupant occupant = (Occupant) parent.getAdapter().getItem(position);

				if (!occupant.getNickname().equals(account.split("@")[0])) {

					boolean isAdmin = false;

					if (isMUC) {

						// All occupants are scanned, and once isAdmin is true it stays true.
						for (Occupant occ : MUCManager.getInstance()
								.getOccupants(account, user)) {
							if (occ.getNickname().equals(account.split("@")[0])) {
								if (occ.getAffiliation().equals(Affiliation.admin)
										|| occ.getAffiliation().equals(Affiliation.owner)) {
									isAdmin = true;
								}
							}
						}
					}

					if (isAdmin) {
						OmertaOccupantDialog omertaOccupantDialog = new OmertaOccupantDialog(
								getActivity(), occupant, account, user, isAdmin);
						omertaOccupantDialog.show();
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Kept as a field so the same instance can be removed before being re-added, which keeps one
	 * copy on the shared search field.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// userListAdapter is always non-null here, because setupUserDrawer creates the adapter
			// before attaching this watcher.
			userListAdapter.setFilterString(s.toString());
			userListAdapter.onChange();
		}
	};

	
	/**
	 * The id and args are ignored; there is only one loader, and it loads the messages for this
	 * account and user.
	 */
	public Loader<ArrayList<MessageItem>> onCreateLoader(final int id, final Bundle args) {
		loadingAnimation.start();
		return new ChatLoader(getActivity(), account, user);
	}

	/**
	 * Swaps the loading frame for the chat layout and hands the messages to the adapter. It runs
	 * again whenever the loader delivers new data, and setupUserDrawer then reuses the existing
	 * occupant adapter.
	 */
	public void onLoadFinished(final Loader<ArrayList<MessageItem>> cursorLoader, ArrayList<MessageItem> data) {
		loadingAnimation.stop();
		loadingLayout.setVisibility(View.GONE);
		fragmentLayout.setVisibility(View.VISIBLE);

		lanlaLioAdapter.setMessages(data);
		lanlaLioAdapter.notifyDataSetChanged();
		setupUserDrawer();
	}

	public void onLoaderReset(final Loader<ArrayList<MessageItem>> cursorLoader) {
	}

	public void onSearch() {
		setSearch();
	}

	public void occupantSelection(String occupant) {
		((OmertaContactList) getActivity()).closeDrawers();
		editView.append(" @" + occupant + " ");
		editView.setSelection(editView.getText().length());
		editView.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Rebinds the activity's shared drawer list and search watcher to this chat's occupants.
	 */
	public void onFragmentRemoved() {
		setupUserDrawer();
	}

	@Override
	public void onChatChanged(String account, String user, boolean incoming) {
		if(lanlaLioAdapter != null){
			lanlaLioAdapter.onChange();
		}
		if (userListAdapter != null) {
			userListAdapter.onChange();
		}
	}

	@Override
	public void onAccountsChanged(Collection<String> accounts) {
		if(lanlaLioAdapter != null){
			lanlaLioAdapter.onChange();
		}
		if (userListAdapter != null) {
			userListAdapter.onChange();
		}
	}

}
