/*
 * Shows the online turn-based game screen, which is either a login view or a dashboard of
 * invitations and matches in four expandable groups. onStart starts and binds OnlineClientService.
 * Once it connects, the fragment registers itself with the service as GUI handler and activity
 * starter, and the service's messages then arrive in handleMessage. A MESSAGE_MATCHES_RELOADED
 * message hands a LoadMatchesResponse to MatchGroupsAdapter, which copies it into arrays, builds a
 * grid adapter per group and starts a thread that renders board previews. Taps and context-menu
 * choices go through tryDisableActions and the shared contextMenuMatch field before reaching the
 * service.
 */
package pl.garnevio.literaxx.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantEntity;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchEntity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.garnevio.literaxx.R;
import pl.garnevio.literaxx.communication.exceptions.IncompatibleVersionException;
import pl.garnevio.literaxx.core.Board;
import pl.garnevio.literaxx.core.Cell;
import pl.garnevio.literaxx.core.Game;
import pl.garnevio.literaxx.core.Player;
import pl.garnevio.literaxx.services.ClientService;
import pl.garnevio.literaxx.services.OnlineClientService;
import pl.garnevio.literaxx.util.ActivityStarter;
import pl.garnevio.literaxx.util.Util;
import pl.garnevio.literaxx.views.TileDrawer;
import pl.garnevio.literaxx.views.dialogs.AutomatchVariantDialog;
import pl.garnevio.literaxx.views.dialogs.DialogBuilderAdapter;

public class OnlineDashboard extends PageFragment implements ActivityStarter
{
	private static final String TAG = OnlineDashboard.class.getSimpleName();
	
	/* Views */
	private static final int VIEW_LOGIN = 0;
	/**
	 * Child indexes of onlineDashboardAnimator: the login view is child 0 and the dashboard is
	 * child 1.
	 */
	private static final int VIEW_DASHBOARD = 1;
	private ViewAnimator onlineDashboardAnimator;	
	private LoginView loginView;
	private AdView adView;
	
	/* Services */
	OnlineClientService clientService;	
    /**
     * Called once binding completes, which may be after the activity has gone away, hence the
     * destroyed check before anything touches the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
        	if (parentActivity.isDestroyed)
        	{
				/* Activity has been destroyed while we were binding the service */
				parentActivity.unbindService(this);
				return;
        	}
        	ClientService.ServiceBinder serviceBinder = (ClientService.ServiceBinder) service;
        	clientService = (OnlineClientService) serviceBinder.getService();
            // Registers the fragment first, so that the service can post messages to it and launch
            // activities through it before the login state is read.
            clientService.setGUIHandler(messageHandler);
        	clientService.setActivityStarter(OnlineDashboard.this);
        	loginView.refreshLoginState();
        	// Matches are requested only for a logged-in session, and the options menu is rebuilt
        	// so that the logged-in items appear.
        	if (clientService.isLoggedIn()) 
        	{
        		clientService.reloadMatches();
        		parentActivity.invalidateOptionsMenu();
        	}
        	// Empties the list right away. Only a MESSAGE_MATCHES_RELOADED message, through
        	// matchesLoaded, fills it again.
        	matchesAdapter.cleanUp();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {}
    };
    
    /* Helper fields */
	private long actionDisableTime;
    
    /* Matches */
	MatchGroupsAdapter matchesAdapter;
	ResultHandler handler;
	/**
	 * A long press on a match stores its TurnBasedMatch tag for onContextItemSelected and opens
	 * the leave or dismiss menu.
	 */
	private View.OnLongClickListener matchOnLongClickListener = new View.OnLongClickListener() 
	{
		@Override
		public boolean onLongClick(View v) 
		{
			contextMenuMatch = v.getTag();
			registerForContextMenu(v);
			parentActivity.openContextMenu(v);
			return true;
		}
	};
	private View.OnClickListener matchOnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			// tryDisableActions ignores taps that come within one second of the last accepted one,
			// so a double tap cannot start two matches. DIALOG_WAITING is not one of this class's
			// ids, so onCreateDialog passes it to the superclass.
			if (tryDisableActions())
			{
				showDialog(DIALOG_WAITING);
				// The tag was set by MatchesAdapter.getView, so this listener only sees views
				// built for TurnBasedMatch items.
				TurnBasedMatch match = (TurnBasedMatch) v.getTag();
				clientService.goToMatch(match.getMatchId());
			}
		}
	};
	/**
	 * A tap on an invitation opens the accept or decline context menu rather than a match, and it
	 * is rate-limited like the other taps.
	 */
	private View.OnClickListener invitationOnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			if (tryDisableActions())
			{
				contextMenuMatch = v.getTag();
				registerForContextMenu(v);
				parentActivity.openContextMenu(v);
			}
		}
	};
	/**
	 * Holds either an InvitationEntity or a TurnBasedMatch, whichever view last opened a context
	 * menu; onContextItemSelected casts it according to the chosen item.
	 */
	Object contextMenuMatch;
	
	/**
	 * Dialog ids start above DIALOG_BASE so they stay apart from DIALOG_WAITING (1), which the
	 * superclass handles. That gives 101, 102 and 103.
	 */
	private static final int DIALOG_BASE = 100;
	private static final int DIALOG_AUTOMATCH = DIALOG_BASE + 1;
	private static final int DIALOG_AUTOMATCH_WITH_VERIFICATION = DIALOG_BASE + 2;
	private static final int DIALOG_APP_OUTDATED = DIALOG_BASE + 3;
	
	/**
	 * Milliseconds during which tryDisableActions rejects further taps.
	 */
	private static final long ACTIONS_DISABLE_PERIOD = 1000;
	    
    /*************************************************************************
     ** Lifecycle ************************************************************
     *************************************************************************/

	@Override
    public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast ties this fragment to MainMenu; attaching it to any other activity throws
		// ClassCastException.
		parentActivity = (MainMenu) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		/* Creating views */
		View view = inflater.inflate(R.layout.online_dashboard, null);
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
		onlineDashboardAnimator = (ViewAnimator) view.findViewById(R.id.onlineDashboardAnimator);
		ExpandableListView matchesListView = (ExpandableListView) view.findViewById(R.id.matchesListView);
		matchesAdapter = new MatchGroupsAdapter();
		matchesListView.setAdapter(matchesAdapter);
		// Item clicks are handled by listeners on the grid item views, not through this adapter
		// callback.
		matchesListView.setOnChildClickListener(matchesAdapter);
        
		/* Initializing login/dashboard view */
		loginView = new LoginView(view);
		// clientService is still null on first creation, so this shows the login view until the
		// service connects and refreshes it again.
		loginView.refreshLoginState();
        
        /* Initializing start online game button */
        View startGameButton = view.findViewById(R.id.startGameButton);
        // Starting a new match shows the waiting dialog; the service later answers with
        // MESSAGE_AUTOMATCH_SELECT_VARIANT or MESSAGE_MATCH_INIT_FINISHED, and both dismiss it.
        startGameButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if (tryDisableActions())
				{
					showDialog(DIALOG_WAITING);
					clientService.newMatch();
				}
			}
		});
        
        /* create ADs view */
		adView = AdMobActivity.getAdView((ViewGroup) view.findViewById(R.id.adLayout), AdSize.SMART_BANNER);
		
		/* Initializing data */
        if (clientService != null && clientService.isLoggedIn())
        {
        	clientService.reloadMatches();
        }
        
        /* All ready */
        return view;
    }
	
	@Override
	public void onDestroy()
	{	
		/* Destroy AdMob ADs */
        if (adView != null) adView.destroy();
        
        /* Stop service if activity is finishing and release resources */
        if (clientService != null) 
        {
        	// The service is stopped only when the activity is really finishing, so it keeps
        	// running across a recreation; the unbind always happens.
        	if (parentActivity.isFinishing())
        	{
        		clientService.stopSelf();
        	}
        	parentActivity.unbindService(serviceConnection);
        	// Clearing the reference makes onStart bind again the next time the fragment starts.
        	clientService = null;
        }
        if (matchesAdapter != null) matchesAdapter.cleanUp();
		
		super.onDestroy();
	}
	
	@Override
	public void onStart() 
	{		
		super.onStart();
		
		/* Bind service if not active */
		if (clientService == null)
		{
			// Started as well as bound, so the service outlives the unbind in onDestroy until
			// stopSelf is called.
			Intent intent = new Intent(parentActivity, OnlineClientService.class);
			parentActivity.startService(intent);
			parentActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);			
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (adView != null) adView.resume();
	}
	
	@Override
	public void onPause()
	{
		if (adView != null) adView.pause();
		
		super.onPause();
	}
	
	/**
     * Used for matches and invitations context menus.
     */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		Object obj = v.getTag();
		parentActivity.getMenuInflater().inflate(R.menu.online_match, menu);
		// Invitations get a header naming the inviter and the accept and decline items; matches
		// get items that depend on their status.
		if (obj instanceof InvitationEntity)
		{
			InvitationEntity invitation = (InvitationEntity) obj;
			menu.setHeaderTitle(getString(R.string.online_invitation_menu_header, invitation.inviter.getDisplayName()));
			menu.removeItem(android.R.id.switchInputMethod);
			menu.findItem(R.id.invitation_accept).setVisible(true);
			menu.findItem(R.id.invitation_decline).setVisible(true);
		}
		else if (obj instanceof TurnBasedMatch)
		{
			TurnBasedMatch match = (TurnBasedMatch) obj;
			menu.removeItem(android.R.id.switchInputMethod);
			// Matches that are finished, cancelled, expired or still auto-matching can only be
			// dismissed; active matches can only be left; any other status shows neither item.
			switch (match.getStatus())
			{
			case TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING:
			case TurnBasedMatch.MATCH_STATUS_CANCELED:
			case TurnBasedMatch.MATCH_STATUS_EXPIRED:
			case TurnBasedMatch.MATCH_STATUS_COMPLETE:
				menu.findItem(R.id.match_dismiss).setVisible(true);
				break;
				
			case TurnBasedMatch.MATCH_STATUS_ACTIVE:
				menu.findItem(R.id.match_leave).setVisible(true);
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Accepting shows the waiting dialog, which the result of the match screen later dismisses
		// through the handler set in setHandler.
		case R.id.invitation_accept:
			showDialog(DIALOG_WAITING);
			clientService.acceptInvitation(((InvitationEntity) contextMenuMatch).invitationId);
			break;
			
		case R.id.invitation_decline:
			clientService.declineInvitation(((InvitationEntity) contextMenuMatch).invitationId);
			// Declining, leaving and dismissing empty the list at once so the changed entry is not
			// shown stale; nothing here reloads it.
			matchesAdapter.cleanUp();
			break;
			
		case R.id.match_leave:
			clientService.leaveMatch((TurnBasedMatch) contextMenuMatch);
			matchesAdapter.cleanUp();
			break;
			
		case R.id.match_dismiss:
			clientService.dismissMatch((TurnBasedMatch) contextMenuMatch);
			matchesAdapter.cleanUp();
			break;
		}
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.online_dashboard_menu, menu);
		// The three session items are hidden while logged out or before the service is bound;
		// invalidateOptionsMenu calls re-run this check.
		boolean logged = clientService != null && clientService.isLoggedIn();
		menu.findItem(R.id.refresh_matches).setVisible(logged);
		menu.findItem(R.id.achievements).setVisible(logged);
		menu.findItem(R.id.online_logout).setVisible(logged);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.settings:
			Intent intent = new Intent(parentActivity, PreferencesActivity.class);
			// The extra tells PreferencesActivity which preferences set to show.
			intent.putExtra("extra_PreferencesName", "OnlinePrefs");
			startActivity(intent);
			break;
		
		case R.id.refresh_matches:
			// The list is emptied first, so the group headers show "…" until the reload message
			// arrives.
			matchesAdapter.cleanUp();
			clientService.reloadMatches();
			break;
			
		case R.id.achievements:
			clientService.showAchievements();
			break;
			
		case R.id.online_logout:
			clientService.logOut();
			loginView.refreshLoginState();
			// Clears the player name that MESSAGE_LOGGED_IN put in the action bar subtitle.
			parentActivity.getSupportActionBar().setSubtitle(null);
			parentActivity.invalidateOptionsMenu();
			break;
			
		default:
			return super.onOptionsItemSelected(item);	
		}
		
		return true;
	}	
	
	
	/* DIALOGS */
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_AUTOMATCH:
		case DIALOG_AUTOMATCH_WITH_VERIFICATION:
			// Both automatch ids build the same dialog class; onPrepareDialog then sets whether
			// verification is offered, based on which id was used.
			dialog = new AutomatchVariantDialog(parentActivity);
			break;
			
		case DIALOG_APP_OUTDATED:
			// The app-outdated dialog offers a button that goes to Google Play and a cancel
			// button, and it cannot be dismissed by backing out.
			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);	
			builder.setTitle(R.string.online_outdated_dialog_title);
			builder.setMessage(R.string.online_outdated_dialog_message);
			builder.setPositiveButton(R.string.app_update_button, new DialogInterface.OnClickListener() 
			{			
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					Util.goToGooglePlay(parentActivity);
				}
			});
			
			builder.setNegativeButton(R.string.cancel, null);
			(new DialogBuilderAdapter(builder)).setCancelable(false);
			
			dialog = builder.create();
			break;
			
		default:
			// Any other id, including DIALOG_WAITING, is left to the superclass.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
		case DIALOG_AUTOMATCH:
		case DIALOG_AUTOMATCH_WITH_VERIFICATION:
			((AutomatchVariantDialog) dialog).setVerificationAllowed(id == DIALOG_AUTOMATCH_WITH_VERIFICATION);
			break;
			
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	public void onDismissDialog(int id, Dialog dialog)
	{
		switch (id)
		{
		case DIALOG_AUTOMATCH:
		case DIALOG_AUTOMATCH_WITH_VERIFICATION:
			// The chosen variant is read when the dialog closes; only a positive value is passed
			// to the service, so any other value sends nothing.
			int variant = ((AutomatchVariantDialog) dialog).getVariant();
			if (variant > 0) clientService.variantSelected(variant);
			break;
			
		default:
			super.onDismissDialog(id, dialog);
		}
	}
	
	
	/*************************************************************************
     ** ActivityStarter implementation ***************************************
     *************************************************************************/
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		// Delegates to the activity, because activity results arrive at the activity rather than
		// at this fragment.
		parentActivity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void setHandler(final ResultHandler handler) 
	{
		// Wraps the service's handler. The waiting dialog is closed and the fragment re-registered
		// with the service before the handler runs, so whatever the handler triggers reaches this
		// fragment. Returning from a match screen empties the list, and an interstitial ad is
		// shown unless a rematch was requested.
		parentActivity.setHandler(new ResultHandler() 
		{		
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				dismissWaitingDialog();
				clientService.setActivityStarter(OnlineDashboard.this);
				clientService.setGUIHandler(messageHandler);
				handler.onActivityResult(requestCode, resultCode, data);
				if (requestCode == OnlineClientService.RC_SHOW_MATCH)
				{
					/* Clean up */
					matchesAdapter.cleanUp();
					if (resultCode != OnlineClientService.RESULT_REMATCH)
					{
						AdMobActivity.showInterstitialAd();
					}
				}
			}
		});
	}
	
	/**
	 * Returns true and blocks further actions for ACTIONS_DISABLE_PERIOD, or returns false if actions are still blocked.
	 */
	private boolean tryDisableActions()
	{
		// Starts at zero, so the first tap always passes. Example: after a tap accepted at 5000
		// ms, a tap at 5800 gives 800, which is not above 1000, so it is rejected; a tap at 6001
		// gives 1001 and is accepted, resetting the time.
		if (System.currentTimeMillis() - actionDisableTime > ACTIONS_DISABLE_PERIOD)
		{
			actionDisableTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}
	
	/*************************************************************************
     ** Message handling *****************************************************
     *************************************************************************/
	
	@Override
	@SuppressLint("NewApi")
	public void handleMessage(Message msg)
	{
		// The type of msg.obj depends on the code: a String for MESSAGE_LOGGED_IN, a
		// LoadMatchesResponse for MESSAGE_MATCHES_RELOADED, an Integer for MESSAGE_LOGIN_FAILED
		// and a Boolean for MESSAGE_AUTOMATCH_SELECT_VARIANT.
		switch (msg.what)
		{
		// The logged-in name becomes the subtitle and the dashboard child is shown directly.
		case OnlineClientService.MESSAGE_LOGGED_IN: /* logged in */
			String playerDisplayName = msg.obj.toString();
			parentActivity.getSupportActionBar().setSubtitle(playerDisplayName);
			onlineDashboardAnimator.setDisplayedChild(VIEW_DASHBOARD);
			parentActivity.invalidateOptionsMenu();
			break;
		case OnlineClientService.MESSAGE_LOGGED_OUT: /* logged out */
			loginView.refreshLoginState();
			parentActivity.invalidateOptionsMenu();
			break;		
		// A state change asks for a reload; the new list arrives later as
		// MESSAGE_MATCHES_RELOADED.
		case OnlineClientService.MESSAGE_MATCH_STATE_CHANGED: /* reload matches */
			clientService.reloadMatches();
			break;
		case OnlineClientService.MESSAGE_MATCHES_RELOADED: /* matches loaded */
			matchesAdapter.matchesLoaded((LoadMatchesResponse) msg.obj);
			break;	
		case OnlineClientService.MESSAGE_LOGIN_FAILED: /* login error */
			loginView.refreshLoginState();
			int resultCode = (Integer) msg.obj;
			// Unknown codes keep a generic message that includes the code; sign-in failure and the
			// user cancelling get their own texts.
			String message = getString(R.string.online_login_unknown_error, resultCode);
			switch (resultCode)
			{
			case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
				message = getActivity().getString(R.string.online_login_connection_failed);
				break;

			case Activity.RESULT_CANCELED:
				message = getString(R.string.online_login_user_resigned);
				break;
			}
			Toast.makeText(parentActivity, message, Toast.LENGTH_LONG).show();
			break;		
		case OnlineClientService.MESSAGE_MATCH_ERROR: /* match loading error */
			Toast.makeText(parentActivity, R.string.online_match_loading_error, Toast.LENGTH_LONG).show();
			break;
		case OnlineClientService.MESSAGE_AUTOMATCH_SELECT_VARIANT: /* new match */
			dismissWaitingDialog();
			// The flag decides which of the two dialog ids is shown, and onPrepareDialog turns it
			// back into the verification setting.
			boolean verificationAllowed = (Boolean) msg.obj;
			showDialog(verificationAllowed ? DIALOG_AUTOMATCH_WITH_VERIFICATION : DIALOG_AUTOMATCH);
			break;
		case OnlineClientService.MESSAGE_MATCH_INIT_FINISHED: /* automatching cancelled */
			dismissWaitingDialog();
			break;
		case OnlineClientService.MESSAGE_APP_OUTDATED: /* app outdated */
			showDialog(DIALOG_APP_OUTDATED);
			break;
		default:
			break;
		}
	}
	
	/*************************************************************************
     ** Helper classes *******************************************************
     *************************************************************************/
	private class LoginView
	{
		private Button loginButton;
		private TextView loginMessage;
		
		public LoginView(View view)
		{
			loginButton = (Button) view.findViewById(R.id.loginButton);
			loginMessage = (TextView) view.findViewById(R.id.loginTextView);
			
			/* Initializing log in button */
			loginButton.setOnClickListener(new View.OnClickListener() 
	        {		
				@Override
				public void onClick(View v)
				{
					// The button is disabled while the login runs; refreshLoginState enables it
					// again when the session is not logged in, for example after
					// MESSAGE_LOGIN_FAILED.
					clientService.logIn();
					loginButton.setEnabled(false);
					loginMessage.setVisibility(View.VISIBLE);
				}
			});
		}
		
		/**
		 * Show login or dashboard view and refreshes login information
		 */
		public void refreshLoginState()
		{			
			// With no bound service the user is treated as logged out.
			if (clientService != null && clientService.isLoggedIn())
			{
				onlineDashboardAnimator.setDisplayedChild(VIEW_DASHBOARD);
			}
			else
			{
				onlineDashboardAnimator.setDisplayedChild(VIEW_LOGIN);
				loginButton.setEnabled(true);
				loginMessage.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Handles expandable list data
	 */
	private class MatchGroupsAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener
	{
		/**
		 * Group count and indexes; group 0 holds invitations and groups 1 to 3 hold matches, so
		 * matches[MT_INVITE] is never filled.
		 */
		private static final int MATCH_STATUS_COUNT = 4;
		private InvitationEntity[] invitations;
		private TurnBasedMatch[][] matches = new TurnBasedMatch[MATCH_STATUS_COUNT][];
		private MatchesAdapter[] adapters = new MatchesAdapter[MATCH_STATUS_COUNT];
		
		private static final int MT_INVITE = 0;
		private static final int MT_MY = 1;
		private static final int MT_THEIR = 2;
		private static final int MT_COMPLETED = 3;
		/**
		 * Created once per adapter, so its preview cache survives cleanUp and later loads.
		 */
		PreviewGenerator previewGenerator = new PreviewGenerator();
		
		/**
		 * Called on the UI thread for each MESSAGE_MATCHES_RELOADED: it clears the old data,
		 * copies the response into arrays, builds the four grid adapters, releases the response
		 * and then starts rendering previews on a new thread.
		 */
		public void matchesLoaded(LoadMatchesResponse matchesResponse)
		{			
			/* Display loaded matches */
			cleanUp();
			invitations = loadInvitations(matchesResponse.getInvitations());
			matches[MT_MY] = loadMatches(matchesResponse.getMyTurnMatches());
			matches[MT_THEIR] = loadMatches(matchesResponse.getTheirTurnMatches());
			matches[MT_COMPLETED] = loadMatches(matchesResponse.getCompletedMatches());
			// getGroup(0) returns the invitations list, so every group gets an adapter, including
			// an empty one.
			for (int i = 0; i < MATCH_STATUS_COUNT; i++) 
				adapters[i] = new MatchesAdapter(getGroup(i));
			
			/* Data has been copied, the response can be released */
			matchesResponse.release();
			notifyDataSetChanged();
			// A new thread on each load; earlier threads may still be running and share the
			// generator's canvas.
			new Thread(previewGenerator, "preview-generator").start();
		}
		
		/**
		 * Copies the invitations buffer to an array.
		 */
		private InvitationEntity[] loadInvitations(InvitationBuffer invitationsBuffer)
		{
			// The array has exactly the buffer's count, so an empty buffer gives an empty array,
			// not null.
			InvitationEntity[] invitationsArray = new InvitationEntity[invitationsBuffer.getCount()];
			for (int i = 0; i < invitationsBuffer.getCount(); i++)
			{
				invitationsArray[i] = new InvitationEntity(invitationsBuffer.get(i));
			}
			return invitationsArray;
		}

		/**
		 * Copies contents of the match buffer to an array.
		 */
		private TurnBasedMatch[] loadMatches(TurnBasedMatchBuffer matchBuffer)
		{
			TurnBasedMatch[] matchArray = new TurnBasedMatch[matchBuffer.getCount()];
			for (int i = 0; i < matchBuffer.getCount(); i++)
			{
				// Each buffer entry is copied into a TurnBasedMatchEntity so the array stays
				// usable after the response is released.
				matchArray[i] = new TurnBasedMatchEntity(matchBuffer.get(i));
			}
			return matchArray;
		}
		
		@Override
		public int getGroupCount()
		{
			return MATCH_STATUS_COUNT;
		}
		
		@Override
		public int getChildrenCount(int groupPosition)
		{
			// Each non-empty group has exactly one child, the grid that holds all its items; an
			// empty or not yet loaded group has none.
			return adapters[groupPosition] != null &&!adapters[groupPosition].isEmpty() ? 1 : 0;
		}

		@Override
		public List<?> getGroup(int groupPosition)
		{
			// Null means not loaded yet, which the group header shows as "…".
			Object[] group = groupPosition == MT_INVITE ? invitations : matches[groupPosition];
			return group == null ? null : Arrays.asList(group);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return getGroup(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			// Reuses the recycled header view when the list offers one.
			View view = convertView != null ? convertView : parentActivity.getLayoutInflater().inflate(R.layout.dashboard_group_header, null);
			TextView header = (TextView) view.findViewById(R.id.group_title);
			int textId;
			switch (groupPosition)
			{
			case MT_INVITE:
				textId = R.string.match_type_invitations;
				break;
				
			case MT_MY:
				textId = R.string.match_type_my_turn;
				break;
				
			case MT_THEIR:
				textId = R.string.match_type_their_turn;
				break;
				
			case MT_COMPLETED:
				textId = R.string.match_type_completed;
				break;
				
			default:
				// Not reached while getGroupCount returns 4.
				throw new RuntimeException();
			}
			List<?> group = getGroup(groupPosition);
			// For example, a loaded group of three items shows its title followed by "(3)", and an
			// unloaded one shows "(…)".
			String headerText = (getString(textId) + " (" + (group != null ? group.size() : "…") + ")");
			header.setText(headerText);
			
			ImageView indicator = (ImageView) view.findViewById(R.id.indicator);
			indicator.setImageResource(isExpanded ? R.drawable.arrow_expanded : R.drawable.arrow_collapsed);
			
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			/* There's only one child per group */
			GridView grid = (GridView) (convertView != null ? convertView : parentActivity.getLayoutInflater().inflate(R.layout.dashboard_group, null));
			grid.setAdapter(adapters[groupPosition]);
			return grid;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			/* Child views have their own click listeners. */
			return false;
		}

		/**
		 * Throws because item taps are handled by the item views' own listeners.
		 */
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
		{
			/* Child views have their own click listeners. */
			throw new IllegalStateException("child views have click listeners, this method should never be called.");
		}
		
		/**
		 * Change data to null and notify the views.
		 */
		public void cleanUp()
		{
			// matches[MT_INVITE] is not touched here, because nothing ever assigns it.
			invitations = null;
			matches[MT_MY] = null;
			matches[MT_THEIR] = null;
			matches[MT_COMPLETED] = null;
			for (int i = 0; i < MATCH_STATUS_COUNT; i++) adapters[i] = null;
			notifyDataSetChanged();
		}
		
		private class PreviewGenerator implements Runnable
		{
			/**
			 * Log tag for per-match preview messages; the whole-run warning uses the fragment's
			 * tag.
			 */
			private static final String TAG = "PREVIEW";
			/**
			 * Concurrent map because the generator thread writes previews while the UI thread
			 * reads them in getPreviewDrawable.
			 */
			private Map<String, Preview> previews = new ConcurrentHashMap<String, Preview>();
			private TileDrawer tileDrawer = TileDrawer.getTileDrawer(parentActivity, true);
			private final RectF tempRect = new RectF();
			/**
			 * Adding 0.5 before the cast rounds to the nearest pixel: 47.6 becomes 48.1 and then
			 * 48.
			 */
			private final int previewSize = (int) (getResources().getDimension(R.dimen.preview_size) + 0.5);
			/**
			 * Scratch bitmap and canvas, shared by every preview; each finished image is copied
			 * out of them.
			 */
			private final Bitmap bitmap = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888); 
			private final Canvas canvas = new Canvas(bitmap);
			private final Bitmap background;
			private final Drawable backgroundDrawable;
			private final Drawable trophyDrawable;
			private final Drawable dimBackgroundDrawable;
			private final Drawable outdatedAppDrawable;
			
			/**
			 * Prepares the fixed images in layers on the same canvas: the empty board is copied as
			 * background, a dark layer over it is copied as the dimmed image, and an update icon
			 * on top of that is copied as the outdated-app image.
			 */
			public PreviewGenerator()
			{
				Paint p = new Paint();
				p.setColor(Color.WHITE);
				canvas.drawRect(0, 0, previewSize, previewSize, p);
				Board board = new Board();
				// Side of one cell in pixels; for example, a 150-pixel preview over a 15-cell side
				// would give 10-pixel cells.
				float pt = (float) previewSize / Board.SIZE;
				for (int x = 0; x < Board.SIZE; x++)
					for (int y = 0; y < Board.SIZE; y++)
					{
						tempRect.set(x * pt, y * pt, (x + 1) * pt, (y + 1) * pt);
						tileDrawer.drawCell(board.getCell(x, y), canvas, tempRect);
					}
				background = bitmap.copy(Bitmap.Config.ARGB_8888, false);
				backgroundDrawable = new BitmapDrawable(getResources(), background);
				trophyDrawable = getResources().getDrawable(R.drawable.ic_trophy);
				// The trophy is placed in the top-left third of the preview.
				trophyDrawable.setBounds(0, 0, previewSize / 3, previewSize / 3);
				// Semi-transparent black: alpha 0x66 out of 0xFF darkens the board to about 40
				// percent.
				p.setColor(0x66000000);
				canvas.drawRect(0, 0, previewSize, previewSize, p);
				dimBackgroundDrawable = new BitmapDrawable(getResources(), bitmap.copy(Bitmap.Config.ARGB_8888, false));
				Drawable updateDrawable = getResources().getDrawable(R.drawable.ic_update);
				// Centres the update icon over three fifths of the side; for 100 pixels that is 20
				// to 80.
				updateDrawable.setBounds(previewSize / 5, previewSize / 5, previewSize * 4 / 5, previewSize * 4 / 5);
				updateDrawable.draw(canvas);
				outdatedAppDrawable = new BitmapDrawable(getResources(), bitmap.copy(Bitmap.Config.ARGB_8888, false));
			}
			
			@Override
			public void run()
			{
				try
				{
					generatePreviews();
				}
				catch (IllegalArgumentException e)
				{
					// Only IllegalArgumentException reaches here; other failures are caught per
					// match inside generatePreviews.
					Log.w(OnlineDashboard.TAG, "Preview generation interrupted", e);
				}
			}
			
			public void generatePreviews()
			{
				// Reads the shared matches arrays while the UI thread may null them in cleanUp, so
				// every group is read once and checked for null.
				for (int i = 0; i < matches.length; i++)
				{
					TurnBasedMatch[] group = matches[i];
					if (group == null) continue;
					final int finalI = i;
					for (TurnBasedMatch match : group)
					{
						// A preview is redrawn only when the match is new to the cache or its
						// last-update timestamp has changed; otherwise the cached image is kept.
						Preview preview = previews.get(match.getMatchId());
						if (preview == null || preview.lastUpdated != match.getLastUpdatedTimestamp())
						{
							if (preview == null) preview = new Preview();
							try
							{
								DataInputStream in = new DataInputStream(new ByteArrayInputStream(match.getData()));
								// Decodes the game state stored in the match data; an
								// IncompatibleVersionException gives the outdated-app image and
								// any other exception the dimmed background.
								Game game = (new Game()).read(in, match.getParticipantIds(), null);
								boolean won = false;

								Player winner = game.getWinner();
								if (winner != null)
								{
									String playerId = clientService.getLocalPlayerId();
									for (Participant participant : match.getParticipants())
									{
										// The local player won only when their participant's id
										// equals the winner's name, so the trophy is drawn just
										// for the device owner's wins.
										if (participant.getPlayer() != null && participant.getPlayer().getPlayerId().equals(playerId) && participant.getParticipantId().equals(winner.getName()))
											won = true;
									}
								}
								
								preview.drawable = createPreviewDrawable(game, won);
							}
							catch (IncompatibleVersionException e)
							{
								Log.v(TAG, "Match version too new", e);
								preview.drawable = outdatedAppDrawable;
							}
							catch (Exception e)
							{
								Log.w(TAG, "Could not generate preview", e);
								preview.drawable = dimBackgroundDrawable;
							}
							// The timestamp is stored even when drawing failed, so a failing match
							// is not retried until it changes.
							preview.lastUpdated = match.getLastUpdatedTimestamp();
							previews.put(match.getMatchId(), preview);
							// Adapters must be told on the UI thread; the group index is copied
							// into a final local so the anonymous Runnable can use it.
							parentActivity.runOnUiThread(new Runnable() 
							{
								@Override
								public void run()
								{
									// cleanUp may have cleared the adapters in the meantime, so a
									// null adapter is skipped.
									if (adapters[finalI] != null) adapters[finalI].notifyDataSetChanged();
								}
							});
						}
					}
				}
			}
			
			/**
			 * Synchronized because threads from two loads may draw on the shared canvas at the
			 * same time.
			 */
			private synchronized Drawable createPreviewDrawable(Game game, boolean won)
			{
				float pt = (float) previewSize / Board.SIZE;
				Board board = game.getBoard();
				tempRect.set(0, 0, previewSize, previewSize);
				// Each preview starts from the clean board and draws only occupied cells. The
				// canvas is shared between previews (and between the threads of two loads, hence
				// synchronized), so the result is copied to its own bitmap before the next one
				// overwrites it.
				canvas.drawBitmap(background, null, tempRect, null);
				for (int x = 0; x < Board.SIZE; x++)
					for (int y = 0; y < Board.SIZE; y++)
					{
						Cell cell = board.getCell(x, y);
						if (!cell.isEmpty())
						{
							tempRect.set(x * pt, y * pt, (x + 1) * pt, (y + 1) * pt);
							tileDrawer.drawCell(cell, canvas, tempRect);
						}
					}
				// The trophy goes over the tiles, in its top-left bounds.
				if (won) trophyDrawable.draw(canvas);
				Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, false);
				return new BitmapDrawable(getResources(), result);
			}
			
			public Drawable getPreviewDrawable(String matchId)
			{
				Preview preview = previews.get(matchId);
				// Until a preview is ready, the match shows the dimmed empty board.
				return preview == null ? dimBackgroundDrawable : preview.drawable;
			}
			
			public Drawable getInvitationDrawable()
			{
				// Invitations carry no game state to render, so they all show the plain empty
				// board.
				return backgroundDrawable;
			}
		}
	}
	
	/**
	 * A cached preview image together with the match update timestamp it was drawn from.
	 */
	private static class Preview
	{
		public Drawable drawable;
		public long lastUpdated;
	}
	
	/**
	 * Feeds one group's grid. Its items are either InvitationEntity or TurnBasedMatch objects, and
	 * getView picks the layout by type.
	 */
	private class MatchesAdapter extends BaseAdapter
	{
		private final List<?> matches;
		
		public MatchesAdapter(List<?> matches)
		{
			this.matches = matches;
		}
		
		@Override
		public int getCount()
		{
			return matches.size();			
		}

		@Override
		public Object getItem(int position)
		{
			return matches.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			Object o = getItem(position);
			// The id is the hash of the invitation or match id string, since hasStableIds reports
			// false anyway.
			return o instanceof InvitationEntity ? ((InvitationEntity) o).invitationId.hashCode() : ((TurnBasedMatch) o).getMatchId().hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView != null ? convertView : parentActivity.getLayoutInflater().inflate(R.layout.dashboard_item, null);
			
			ImageView previewView = (ImageView) view.findViewById(R.id.preview);
			TextView playersLabel = (TextView) view.findViewById(R.id.players);
			TextView startTimeLabel = (TextView) view.findViewById(R.id.startTime);
			TextView lastMoveTimeLabel = (TextView) view.findViewById(R.id.lastMoveTime);
			
			List<Participant> participants;
			int availableAutoMatchSlots;
			int playerOffset;
			
			Object o = getItem(position);
			if (o instanceof InvitationEntity)
			{
				InvitationEntity invitation = (InvitationEntity) o;	
				availableAutoMatchSlots = invitation.availableAutoMatchSlots;
				
				// The tag is what the click listeners and onCreateContextMenu read to find the
				// item.
				view.setTag(invitation);
				view.setOnClickListener(invitationOnClickListener);
				
				previewView.setImageDrawable(matchesAdapter.previewGenerator.getInvitationDrawable());
				
				participants = invitation.participants;
				// The player list starts at the inviter for invitations, and at the pending
				// participant for matches, or at the first participant when none is pending.
				playerOffset = participants.indexOf(invitation.inviter);
				
				startTimeLabel.setText(Util.formatTime(invitation.creationTimestamp, parentActivity));
				// Invitations have no moves, so the last-move label and value are hidden but still
				// take their space.
				view.findViewById(R.id.lastMoveTimeLabel).setVisibility(View.INVISIBLE);
				view.findViewById(R.id.lastMoveTime).setVisibility(View.INVISIBLE);
			}
			else
			{
				TurnBasedMatch match = (TurnBasedMatch) o;
				availableAutoMatchSlots = match.getAvailableAutoMatchSlots();
				
				view.setTag(match);
				view.setOnLongClickListener(matchOnLongClickListener);
				view.setOnClickListener(matchOnClickListener);
				
				previewView.setImageDrawable(matchesAdapter.previewGenerator.getPreviewDrawable(match.getMatchId()));

				participants = match.getParticipants();
				String pendingParticipantId = match.getPendingParticipantId();
				playerOffset = pendingParticipantId != null ? participants.indexOf(match.getParticipant(pendingParticipantId)) : 0;
				startTimeLabel.setText(Util.formatTime(match.getCreationTimestamp(), parentActivity));
				lastMoveTimeLabel.setText(Util.formatTime(match.getLastUpdatedTimestamp(), parentActivity));
			}
			
			/* List other players starting from the inviter or the pending participant, winners in bold */
			StringBuilder info = new StringBuilder();
			String localPlayerId = clientService.getLocalPlayerId();
			for (int i = 0; i < participants.size(); i++)
			{
				// Rotates through the list from playerOffset; with three participants and an
				// offset of 2 the order is 2, 0, 1.
				Participant participant = participants.get((i + playerOffset) % participants.size());
				ParticipantResult result = participant.getResult();
				// The local player is left out, so the label lists only the opponents.
				if (participant.getPlayer() == null || !participant.getPlayer().getPlayerId().equals(localPlayerId))
				{
			    	boolean won = result != null && result.getResult() == ParticipantResult.MATCH_RESULT_WIN;
			    	// Names are HTML-encoded because the text goes through Html.fromHtml, and only
			    	// the bold tags added here should be markup.
			    	info.append(won ? "<b>" : "").append(TextUtils.htmlEncode(participant.getDisplayName())).append(won ? "</b>" : "");
			    	info.append(", ");
				}
			}
			// Open auto-match slots are added as one more entry after the names.
			if (availableAutoMatchSlots > 0)
			{
				info.append(getString(R.string.online_automatch_slots, availableAutoMatchSlots));
				info.append(", ");
			}
			// Strips the trailing ", "; with no names and no slots the label stays empty.
			if (info.length() >= 2) info.setLength(info.length() - 2);
			
			playersLabel.setText(Html.fromHtml(info.toString()));
			playersLabel.setSelected(true);
			
			return view;
		}
	}
	
	/**
	 * A standalone copy of an invitation, so the data outlives the released response buffer.
	 */
	private static class InvitationEntity
	{
		final String invitationId;
		final long creationTimestamp;
		final int availableAutoMatchSlots;
		final Participant inviter;
		final List<Participant> participants = new ArrayList<Participant>();
		
		/**
	     * Creates a copy of the given invitation.
	     */
	    public InvitationEntity(Invitation invitation)
	    {
	    	invitationId = invitation.getInvitationId();
	    	creationTimestamp = invitation.getCreationTimestamp();
	    	availableAutoMatchSlots = invitation.getAvailableAutoMatchSlots();
	    	// The inviter and every participant are copied into ParticipantEntity objects.
	    	inviter = new ParticipantEntity(invitation.getInviter());
	    	for (Participant p : invitation.getParticipants())
	    		participants.add(new ParticipantEntity(p));
	    }
	}
}
