/*
 * Buffers outgoing messages in one ordered queue per session, then forwards them to
 * EOCore.postMessage in order, stamping each with a running count. Callers add messages or
 * placeholders (orientation, layout, gesture, click); the update methods later swap each
 * placeholder in place for its real message, so order is kept. A flush sends entries in order but,
 * unless told to flush everything, stops at the first MessagePlaceHolder, so later messages wait.
 * Each send passes a message-type filter and a swipe/pinch de-duplication, and messages are held
 * in a pre-queue until Tealeaf reports enabled. Main-looper timers drive the delayed flush, the
 * orientation update and the repeated matching of layouts with their webview DCIDs, all sharing
 * the static fields below.
 */
package com.tl.uic;

import android.os.Handler;
import android.os.Looper;

import com.ibm.eo.EOCore;
import com.ibm.eo.model.OrientationData;
import com.ibm.eo.model.StorageType;
import com.ibm.eo.util.LogInternal;
import com.tl.uic.model.AndroidState;
import com.tl.uic.model.ClickPlaceHolder;
import com.tl.uic.model.ClientMessageHeader;
import com.tl.uic.model.ClientState;
import com.tl.uic.model.Control;
import com.tl.uic.model.DCID;
import com.tl.uic.model.Gesture;
import com.tl.uic.model.GesturePlaceHolder;
import com.tl.uic.model.JSBridgeData;
import com.tl.uic.model.Layout;
import com.tl.uic.model.LayoutPlaceHolder;
import com.tl.uic.model.MessagePlaceHolder;
import com.tl.uic.model.MessageType;
import com.tl.uic.model.MobileState;
import com.tl.uic.model.OrientationPlaceHolder;
import com.tl.uic.model.Screenview;
import com.tl.uic.model.ScreenviewType;
import com.tl.uic.util.LayoutUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that manages the creation and transmission of all messages
 * 
 *
 */
public final class TLFCache {
	/**
	 * Session id to its pending messages in send order. The list type lets a flush iterate over a
	 * snapshot while other threads add, without a ConcurrentModificationException.
	 */
	private static ConcurrentHashMap<String,CopyOnWriteArrayList<ClientMessageHeader>> _tempQueue =
		new ConcurrentHashMap<String,CopyOnWriteArrayList<ClientMessageHeader>>();
	/**
	 * Allowed message type numbers parsed from the MessageTypes config, stored with key equal to
	 * value; rebuilt whenever that config string changes.
	 */
	private static Hashtable<Integer,Integer> _messageTypesSet = new Hashtable<Integer,Integer>();
	/**
	 * Messages sent while Tealeaf.isEnabled() is false; they are all posted ahead of the next
	 * message once it becomes true.
	 */
	private static CopyOnWriteArrayList<ClientMessageHeader> _preQueue = new CopyOnWriteArrayList<ClientMessageHeader>();	
	/**
	 * Matches text such as type":10 or type':10 in a JSON string; splitting the match on ":"
	 * leaves the digits in the second part.
	 */
	private static final String typeNumber = "type(\"|'):[\\d]+";	
	private static final Pattern typePattern = Pattern.compile(typeNumber);
	/**
	 * Matches fromWeb":true or fromWeb":false; splitting on ":" gives the boolean text.
	 */
	private static final String fromWeb = "fromWeb\":(false|true)";	
	private static final Pattern fromWebPattern = Pattern.compile(fromWeb);
	/**
	 * Config string the allowed set was last built from; null makes the first filtered test build
	 * the set.
	 */
	private static String _messageTypes = null;		
	
	// Used for swipe and pinch event
	private static final int PINCH_SWIPE_GAP = 500;	
	/**
	 * Last swipe or pinch seen by sendMessageToEOCore, kept to drop a pinch and swipe fired close
	 * together; cleared by resetCount.
	 */
	private static Gesture lastGesture = null;	
	
	/**
	 * Delay in milliseconds before updateOrientation runs for a newly queued orientation
	 * placeholder.
	 */
	private static final int TWO_MILISECONDS = 2000;
			
	// Used to check for orientation changes
	private static ClientState prevClientState = null;
	/**
	 * Event name set on a ClientState when the rotation changed or on the first state recorded.
	 */
	private static final String ORIENTATION_CHANGE = "orientationChange";
	/**
	 * Rotation of the last recorded client state; -1 until one has been recorded.
	 */
	private static int currentOrientation = -1;

	/**
	 * Created lazily under the synchronized getInstance.
	 */
	private volatile static TLFCache _myInstance = null;
	/**
	 * Parent layout id to the DCIDs reported for its webviews, consumed by
	 * delayLayoutWebviewMatch.
	 */
	private static ConcurrentHashMap<String, List<DCID>> _dcids = 
			new ConcurrentHashMap<String, List<DCID>>();
	
	/**
	 * Layouts still waiting for webview DCIDs, keyed by layout id.
	 */
	private static ConcurrentHashMap<String, Layout> _layouts = 
			new ConcurrentHashMap<String, Layout>();
	
	/**
	 * Passed with every post; refreshed when hasClientStateChanged sees a change and created at
	 * flush time if still null.
	 */
	private static OrientationData currentOrientationData = null;
	
	/**
	 * Sequence number stamped on each message; advances only on a successful post and restarts at
	 * 1 in resetCount.
	 */
	private static int count = 1;
	/**
	 * First orientation placeholder not yet resolved; updateOrientation clears it after removing
	 * or replacing placeholders.
	 */
	private static OrientationPlaceHolder lastOPH = null;

	/**
	 * Returns the single instance of TLFCache
	 */
	public synchronized static TLFCache getInstance() {
		if(_myInstance == null) {
			_myInstance = new TLFCache();
		}
		return _myInstance;
	}
	
	private TLFCache() {
		
	}
	/**
	 * Queues an orientation placeholder directly ahead of a layout placeholder, so when
	 * updateOrientation replaces the first with a ClientState, the entry right after it can be the
	 * Layout that replaced the second and receives the device size. Both go to the current
	 * session's queue, as addMessage uses Tealeaf.getCurrentSessionId().
	 */
	public static LayoutPlaceHolder addLayoutPlaceHolder(String sessionId) {
		OrientationPlaceHolder oph = new OrientationPlaceHolder(sessionId);
		TLFCache.addMessage(oph);
		LayoutPlaceHolder lph = new LayoutPlaceHolder(sessionId);
		//Add to the queue of messages
		TLFCache.addMessage(lph);
		return lph;
	}
	
	/**
	 * The raw string is checked first; if no type number found in it is allowed, nothing is queued
	 * and no flush is scheduled. Otherwise the message is wrapped, queued, and a flush of the
	 * current session is scheduled whatever addMessage returned.
	 */
	public static Boolean addMessageFromJSBridge(String jsbridgeMsg, String sessionId ){
		if(!testMessageType(jsbridgeMsg, false)){
			return false;
		}
		JSBridgeData jsb = new JSBridgeData(jsbridgeMsg, sessionId);
		Boolean rc = addMessage(jsb);
		delayFlush(Tealeaf.getCurrentSessionId());
		return rc;
	}
	/**
	 * With screen-content capture disabled, only Screenview messages whose type is not LOAD and
	 * GEOLOCATION messages get through; every other message is logged and refused. Accepted
	 * messages always go to the current session's queue, and any exception gives false.
	 */
	public static Boolean addMessage(final ClientMessageHeader message) {
		try{
			if (message == null) return false;
			if (!Tealeaf.isCaptureScreenContentsEnabled()) {			
				Boolean bQueueCheck = false;
				if (message.getMessageType() == MessageType.SCREENVIEW) {				
					Screenview sv = (Screenview) message;
					if(sv.getScreenviewType() != ScreenviewType.LOAD) {												
						bQueueCheck = false;
					}
					else {
						// geolocation events are still added when SCF is disabled
						if (message.getMessageType() != MessageType.GEOLOCATION) {
							bQueueCheck = true;
						}
					}
				}
				else {
					// geolocation events are still added when SCF is disabled
					if (message.getMessageType() != MessageType.GEOLOCATION) {
						bQueueCheck = true;
					}
				}
				
				// A true flag means the message is refused under the disabled-capture rule.
				if (bQueueCheck) {
					LogInternal.log("Not added to queue:" + message.getJSON().toString());
					return false;
				}
			}		
					
			int i = 0;
			final String sessionId = Tealeaf.getCurrentSessionId();
			// If message is gesture, insert it after the last control event for that SessionId
			if (message instanceof Gesture){
				boolean flagGestureAdd = false;
				int size = getTempMessages(sessionId).size();
				// Scans from the end for the newest Control and inserts the gesture just after it,
				// e.g. [Layout, Control, Screenview] puts the gesture at index 2, ahead of the
				// Screenview; setting i to -1 ends the scan.
				for (i=size-1; i >= 0; i--){
					if (getTempMessages(sessionId).get(i) instanceof Control){						
						getTempMessages(sessionId).add(i+1,message);
						flagGestureAdd = true;
						i=-1;
						
					}
				}
				if (!flagGestureAdd){
					//no control event found, add to end of queue
					getTempMessages(sessionId).add(message);
				}					
			}else{				
				// Orientation placeholders are always appended; the extra work is remembering the
				// first one and scheduling updateOrientation 2000 ms later on the main thread, by
				// which time a rotation has likely been reported.
				if (message instanceof OrientationPlaceHolder) {
					// If this is the first placeholder, save it as lastOPH
					if (lastOPH == null) {
						lastOPH = (OrientationPlaceHolder)message;
						
						getTempMessages(sessionId).add(message);
					}
					else {
						getTempMessages(sessionId).add(message);
					}
					
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							TLFCache.updateOrientation((OrientationPlaceHolder)message);
						}
					}, TWO_MILISECONDS);
				}
				else {
					getTempMessages(sessionId).add(message);
				}
			}				
			
			LogInternal.log("Added to queue:" + message.getJSON().toString());
			
		} catch(Exception e) {
			com.tl.uic.util.LogInternal.logException(e, "Tealeaf library error:  Trying to addMessage.");
			return false;
		}
		return true;
	}		
	

	/**
	 * Swaps a LayoutPlaceHolder in its session queue for the layout in place, so the layout keeps
	 * the placeholder's position. With a null layout the placeholder is removed and false
	 * returned; with a null placeholder the call returns false. If the placeholder is no longer
	 * queued, the layout is appended at the end instead.
	 */
	public static Boolean updateMessage(ClientMessageHeader layout, LayoutPlaceHolder currLayoutPlaceHolder){
		if ((layout == null) || (currLayoutPlaceHolder == null)){
			LogInternal.log("Unable to add type 10 for  layout is null, might have been garbage collected.");
			if (currLayoutPlaceHolder == null) return false;
		}
		boolean bRc = false;
		int index = -1;
		
		if (layout instanceof Layout) {
			Layout l = (Layout)layout;
			// A Layout that cannot update and still has unmatched webview DCIDs is refused;
			// delayLayoutWebviewMatch calls again once that map is empty.
			if (!l.getCanUpdate() && l.getWebViewDCIDs().size() > 0) {
				return false;
			}
		}
		
		// Cache contains Layout Place Holder, retrieve its index in the Cache
		if (getTempMessages(currLayoutPlaceHolder.getSessionId()) !=  null 
				&& getTempMessages(currLayoutPlaceHolder.getSessionId()).contains(currLayoutPlaceHolder)){
			index = getTempMessages(currLayoutPlaceHolder.getSessionId()).indexOf(currLayoutPlaceHolder);
			// The layout we want to add is null, remove the Placeholder
			if ((layout == null)){
				getTempMessages(currLayoutPlaceHolder.getSessionId()).remove(index);			
			}
			// Otherwise we want to replace in the Cache, the Placeholder with the Layout
			else{
				getTempMessages(currLayoutPlaceHolder.getSessionId()).set(index,layout);
				// True once the layout is in the list.
				bRc = getTempMessages(currLayoutPlaceHolder.getSessionId()).contains(layout);
			}
		}		
		// Layout passed in is not Null but Layout Placeholder is not in the Cache
		// Add Layout to the end of the Queue		
		if((layout != null) && (bRc == false)){
			LogInternal.log("Did not find in queue the placeholder for type 10. Will force into queue");
			return getTempMessages(currLayoutPlaceHolder.getSessionId()).add(layout);
		}	
		return bRc;
	}	
	
	/**
	 * Copies the entries of one session's queue that are instances of clazz into a new list, so
	 * callers may change the queue while looping; an unknown session yields an empty list and no
	 * queue is created.
	 */
	private static CopyOnWriteArrayList<ClientMessageHeader> getMessagesByType(
			final String sessionId,
			final Class<?> clazz) {
		
		final CopyOnWriteArrayList<ClientMessageHeader> messages = new CopyOnWriteArrayList<ClientMessageHeader>();
		if (_tempQueue != null && _tempQueue.containsKey(sessionId)) {
			for (final ClientMessageHeader msgHeader : _tempQueue.get(sessionId)) {
				if (clazz.isInstance(msgHeader))
					messages.add(msgHeader);
			}
		}
		return messages;
	}	
	
	// Replace Orientation Place Hold with current Client State
	public static Boolean updateOrientation(OrientationPlaceHolder orientPH){
		Boolean bRc = false;
				
		try{
			int index = -1;
			ClientState cs = hasClientStateChanged();
			// if OrientationChange Content to replace Place holder, else remove the Place holder
			if (cs != null || orientPH != null){
				if (cs != null) LogInternal.log("updateOrientation clientState:" + cs.getJSON().toString());
				// If lastOPH has not been set yet, use the given placeholder
				if ((lastOPH == null) && (orientPH != null))
					lastOPH = orientPH;				
				
				if (lastOPH != null){
					if (getTempMessages(Tealeaf.getCurrentSessionId()) != null){
						for (ClientMessageHeader msgHeader : getMessagesByType(Tealeaf.getCurrentSessionId(), OrientationPlaceHolder.class)){
							index = getTempMessages(Tealeaf.getCurrentSessionId()).indexOf(msgHeader);
							if (index != -1){
								if (cs == null){
									// Remove Orientation Place Holder
									getTempMessages(Tealeaf.getCurrentSessionId()).remove(index);
									lastOPH = null;
								}else{
									// Replace Orientation Place Holder with new Orientation Content
									getTempMessages(Tealeaf.getCurrentSessionId()).set(index,cs);
									// Update the screen view with the proper device width and height
									if(index + 1 < getTempMessages(Tealeaf.getCurrentSessionId()).size() 
											&& getTempMessages(Tealeaf.getCurrentSessionId()).get(index + 1) instanceof Layout){
										((Layout)getTempMessages(Tealeaf.getCurrentSessionId()).get(index + 1)).setDeviceHeight(cs.getMobileState().getDeviceHeight());
										((Layout)getTempMessages(Tealeaf.getCurrentSessionId()).get(index + 1)).setDeviceWidth(cs.getMobileState().getDeviceWidth());
										((Layout)getTempMessages(Tealeaf.getCurrentSessionId()).get(index + 1)).setOrientation(cs.getMobileState().getPageOrientation());
									}
									
									bRc = getTempMessages(Tealeaf.getCurrentSessionId()).contains(cs);
									lastOPH = null;
								}
							}
						}
					}
				}
				else{
					// Reached only when both lastOPH and orientPH are null, so cs is the non-null
					// value here.
					getTempMessages(Tealeaf.getCurrentSessionId()).add(cs);
				}
			}
		}
		catch(Exception e){
			LogInternal.logException(TealeafEOLifecycleObject.getInstance().name(), e);
		}
		return bRc;
	}
	
	/**
	 * Reads ScreenViewUnloadDelay, in milliseconds, on every call; a positive value schedules
	 * flushSessionId on the main looper, anything else only logs. Returns true in both cases.
	 */
	public static Boolean delayFlush(final String sessionId) {
		final int delay = 
			EOCore.getConfigItemInt("ScreenViewUnloadDelay", TealeafEOLifecycleObject.getInstance());
		if (delay > 0) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					TLFCache.flushSessionId(sessionId);
				}
			}, delay);
		} else {
			LogInternal.log("There was an issue getting value from key ScreenViewUnloadDelay " +
					"TealeafAdvancedConfig.json which should not be " + delay);
		}
		return true;
	}
		
	/**
	 * Returns the live queue, creating an empty one for an unknown session; putIfAbsent makes
	 * racing threads share one list.
	 */
	private static CopyOnWriteArrayList<ClientMessageHeader> getTempMessages(
			final String sessionId) {
		if (_tempQueue != null && !_tempQueue.containsKey(sessionId)) {
			_tempQueue.putIfAbsent(
					sessionId,
					new CopyOnWriteArrayList<ClientMessageHeader>());
		}
		return _tempQueue.get(sessionId);
	}
	
	
	
	/**
	 * Returns false for null, filtered-out or de-duplicated messages. A pinch right after a swipe,
	 * or the reverse, is dropped when their offsets differ by less than 500, e.g. swipe at 1000
	 * and pinch at 1300 give 300. Two swipes in a row are never compared. lastGesture is updated
	 * even for a dropped gesture.
	 */
	private static Boolean sendMessageToEOCore(String sessionId, ClientMessageHeader message, OrientationData oRt){
		Boolean bRc = false;
		Boolean skip = false;
		
		if (message == null) {
			return bRc;
		}
		if(!testMessageType(message, false)){
			return bRc;
		}
		
		// Filter out duplicate swipe and pinch gestures
		if (message instanceof Gesture){
			Gesture tempGesture = (Gesture) message;
			if (tempGesture.getEventInfo() != null && 
					("swipe".equals(tempGesture.getEventInfo().getTlEvent())
							|| "pinch".equals(tempGesture.getEventInfo().getTlEvent()))){
				long thisGestureTime = 0l;
				
				if (lastGesture != null){
					if ("pinch".equals(tempGesture.getEventInfo().getTlEvent()) 
							&& "swipe".equals(lastGesture.getEventInfo().getTlEvent()) ){
						thisGestureTime = Math.abs(message.getOffset() - lastGesture.getOffset());
						if (thisGestureTime < PINCH_SWIPE_GAP){
							skip = true;							
						}	
					}
					else if ("swipe".equals(tempGesture.getEventInfo().getTlEvent()) 
							&& "pinch".equals(lastGesture.getEventInfo().getTlEvent()) ){
						thisGestureTime = Math.abs(message.getOffset() - lastGesture.getOffset());
						if (thisGestureTime < PINCH_SWIPE_GAP){
							skip = true;							
						}				
					}
				}
				lastGesture = tempGesture;				
			}							
		}				
		if (skip){
			return bRc;
		}
		
		message.setCount(count);
		if (Tealeaf.isEnabled()){
			// Held messages go first so they keep their place in the count sequence ahead of this
			// one.
			if (_preQueue.size() > 0){
				for (ClientMessageHeader message2 : _preQueue){
					sendPostToEOCore(sessionId, message2, oRt);
				}
				_preQueue.clear();
			}
			bRc = sendPostToEOCore(sessionId, message, oRt);	
		}
		else{
			// EO Core not set yet, add message to queue
			bRc = _preQueue.add(message);
		}
				
		return bRc;
	}
	
	/**
	 * Stamps the current count, posts, and on success logs and increments it, e.g. a message
	 * stamped 5 that posts leaves count at 6; a failed post reuses the number.
	 */
	private static Boolean sendPostToEOCore(String sessionId, ClientMessageHeader message, OrientationData oRt){
		Boolean bRc = false;
		message.setCount(count);
		bRc = EOCore.postMessage(TealeafEOLifecycleObject.getInstance(), message, sessionId, oRt);
		if (bRc){
			LogInternal.log((new StringBuffer()).append("SessionId:").append(sessionId.toString()).append(" Added:")
					.append(message.getJSON().toString()).toString());
			count ++;
		}
		
		return bRc;
	}	
	
	/**
	 * Restarts numbering at 1 and forgets the last gesture, so the next swipe or pinch is not
	 * compared with one from before the reset.
	 */
	public static void resetCount(){
		count = 1;
		lastGesture = null;
	}
	 
	/**
	 * Flushes the temp queue for this sessionId
	 * @param sessionId the session whose queue is flushed
	 */
	private static void flushSessionId(final String sessionId){
		if (_tempQueue == null || !_tempQueue.containsKey(sessionId)) {
			return;
		}
		if(!flushTempQueueScreenview(sessionId,false)){
			return;
		}	
	}
	
	/**
	 * Registers the layout by id, replacing any with the same id, and starts polling for its
	 * webview DCIDs.
	 */
	public static void setLayout(final Layout layout) {
		TLFCache._layouts.put(layout.getId(), layout);
		delayLayoutWebviewMatch(layout.getId());
	}
	
	/**
	 * Every ScreenViewUnloadDelay milliseconds, tags each still-pending webview of the layout with
	 * its reported dcid and drops it from the pending map. When none remain, the layout replaces
	 * its placeholder, a flush is scheduled and its bookkeeping is removed; otherwise, or while
	 * the layout or its DCID list is absent, the check re-posts itself.
	 */
	public static Boolean delayLayoutWebviewMatch(final String parentLayoutId) {
		final int delay = 
				EOCore.getConfigItemInt("ScreenViewUnloadDelay", TealeafEOLifecycleObject.getInstance());
		if (delay > 0) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					final Layout layout = _layouts.get(parentLayoutId);
					final List<DCID> dcids = _dcids.get(parentLayoutId);
					if (layout != null && dcids != null) {
						for (final DCID dcid : dcids) {
							// "dcid-none" is written when the DCID or its value is null.
							final String cdid = dcid == null ? "dcid-none" :
								dcid.getDcid() == null ? "dcid-none" : dcid.getDcid();
							if (dcid != null && dcid.getWebviewId() != null && 
									layout.getWebViewDCIDs().get(dcid.getWebviewId()) != null) {
								layout.getWebViewDCIDs().get(dcid.getWebviewId()).getCurrentState().put("dcid", cdid);
								layout.getWebViewDCIDs().remove(dcid.getWebviewId());
							}
						}
						if (layout.getWebViewDCIDs().size() <= 0) {
							// A layout holding just one alert control whose state has background
							// and alert entries has each nested Layout turned into a JSON array
							// before it is queued.
							if (layout.getControls().size() == 1 && 
								"alert".equalsIgnoreCase(layout.getControls().get(0).getTlType()) &&
								layout.getControls().get(0).getCurrentState() != null &&
								layout.getControls().get(0).getCurrentState().get("background") != null &&
								layout.getControls().get(0).getCurrentState().get("alert") != null) {
								layout.getControls().get(0).getCurrentState().put("background", 
										LayoutUtil.getControlsJsonArray((Layout)
										layout.getControls().get(0).getCurrentState().get("background")));
								layout.getControls().get(0).getCurrentState().put("alert", 
										LayoutUtil.getControlsJsonArray((Layout)
										layout.getControls().get(0).getCurrentState().get("alert")));
							}
							_dcids.remove(parentLayoutId);
							// The pending map is empty here, so updateMessage's refusal for
							// unmatched webviews does not apply; it runs before delayFlush so the
							// flush finds the layout in the queue.
							TLFCache.updateMessage(layout, layout.getLayoutPlaceHolder());
							TLFCache.delayFlush(layout.getSessionId());
							_layouts.remove(parentLayoutId);
							_dcids.remove(parentLayoutId);
						} else {
							TLFCache.delayLayoutWebviewMatch(parentLayoutId);
						}
					} else {
						TLFCache.delayLayoutWebviewMatch(parentLayoutId);
					}
				}
			}, delay);
		} else {
			LogInternal.log("There was an issue getting value from key ScreenViewUnloadDelay " +
					"TealeafAdvancedConfig.json which should not be " + delay);
		}
		return true;
	}
	
	/**
	 * Appends one DCID for the parent layout, creating its list on first use; duplicates are kept.
	 */
	public static void setDCID(
			final String dcid,
			final String webviewId,
			final String parentLayoutId) {
		if (_dcids.get(parentLayoutId) == null) {
			_dcids.put(parentLayoutId,new ArrayList<DCID>());
		}
		_dcids.get(parentLayoutId).add(new DCID(dcid, webviewId, parentLayoutId));
	}
	
	/**
	 * Returns the live list, or null when nothing was reported for that layout.
	 */
	public static List<DCID> getDCID(final String parentLayoutId) {
		return _dcids != null ? _dcids.get(parentLayoutId) : null;
	}
	
	/**
	 * Builds a fresh state and returns it only if it differs by equals from the last one, else
	 * null; errors also give null. The first state, and any later one whose rotation differs from
	 * currentOrientation, get the orientationChange event and refresh the orientation data. E.g.
	 * rotation 0 then 1 sets the event; a change of battery alone returns the state without it.
	 */
	public synchronized static ClientState hasClientStateChanged() {
		ClientState state = null;
		try {
			state = TLFCache.createClientState();
			if (prevClientState == null || !prevClientState.equals(state)) {
				if (prevClientState != null && currentOrientation != -1){
					if (state.getMobileState().getOrientation() != currentOrientation){
						state.setEvent(ORIENTATION_CHANGE);
						LogInternal.log("Orientation changed:" + state.getMobileState().getOrientation());
						
						//Get the new Orientation data because a change occured
						currentOrientationData = EOCore.getEnvironmentalDataService().createOrientationData();
					}					
				}
				if (prevClientState == null && state != null){
					state.setEvent(ORIENTATION_CHANGE);
					LogInternal.log("Orientation changed:" + state.getMobileState().getOrientation());
					
					//Get the new Orientation data because a change occured
					currentOrientationData = EOCore.getEnvironmentalDataService().createOrientationData();
				}
				
				prevClientState = state;
				// reset current Orientation
				currentOrientation = prevClientState.getMobileState().getOrientation();				
			}
			else
				state = null;
		
		} catch (Exception e) {
			com.tl.uic.util.LogInternal.logException(e,
					"Tealeaf library error:  Trying to check hasClientStateChanged.");
			state = null;
		}
		return state;
	}
	
	/**
	 * Fills a MobileState from the environmental data service; if that service is null, the state
	 * carries only an empty AndroidState. When RemoveIp is set, the IpPlaceholder config value
	 * replaces the real address.
	 */
	public static ClientState createClientState() {
		ClientState state = new ClientState();
		MobileState mstate = new MobileState();
		AndroidState androidState = new AndroidState();
		if (EOCore.getEnvironmentalDataService() != null) {
			mstate.setFreeStorage(EOCore.getEnvironmentalDataService().getStorage(StorageType.PHONE_FREE));
			mstate.setFreeMemory(EOCore.getEnvironmentalDataService().getAvailableMemory());
			if (EOCore.getEnvironmentalDataService().getBatteryReceiver() != null) {
				mstate.setBattery(EOCore.getEnvironmentalDataService().getBatteryReceiver().getValue());
			}
			
			if (EOCore.getConfigItemBoolean("RemoveIp", TealeafEOLifecycleObject.getInstance())){
				mstate.setIp(EOCore.getConfigItemString("IpPlaceholder", TealeafEOLifecycleObject.getInstance()));
			}
			else{
				mstate.setIp(EOCore.getEnvironmentalDataService().getIpAddress());
			}
			mstate.setCarrier(EOCore.getEnvironmentalDataService().getCarrier());
			mstate.setOrientation(EOCore.getEnvironmentalDataService().getRotation());
			mstate.setPageOrientation(EOCore.getEnvironmentalDataService().getPageOrientation());
			mstate.setDeviceHeight(EOCore.getEnvironmentalDataService().getDeviceHeight());
			mstate.setDeviceWidth(EOCore.getEnvironmentalDataService().getDeviceWidth());
			if (EOCore.getEnvironmentalDataService().getConnectionReceiver() != null) {
				mstate.setConnectionType(EOCore.getEnvironmentalDataService().getConnectionReceiver().getConnectionType());
				mstate.setNetworkReachability(EOCore.getEnvironmentalDataService().getConnectionReceiver().getNetworkReachability());
			}
			androidState.setKeyboardStateType(EOCore.getEnvironmentalDataService().getKeyboardStateType());
		}
		mstate.setAndroidState(androidState);
		state.setMobileState(mstate);
		return state;
	}
	
	/**
	 * Sends everything queued, placeholders included, then restarts numbering.
	 */
	public synchronized static Boolean terminate(){
		flush(true);
		resetCount();
		return true;
	}
	
	// Flushes the temp queue of every session
	public static Boolean flush(final Boolean all) {
		if (_tempQueue == null) {
			return true;
		}
		for (Map.Entry<String, CopyOnWriteArrayList<ClientMessageHeader>> entry : _tempQueue.entrySet()) {
			Boolean rc = flushTempQueueScreenview(entry.getKey(), all);
			if (!all && !rc) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A null session means the current one. Entries are sent in order; with flushall false the
	 * loop stops at the first MessagePlaceHolder, e.g. [A, P, B] sends A and leaves P and B. Every
	 * entry handed to sendMessageToEOCore, even one it filtered or dropped, is removed afterward
	 * with removeAll. size() is read each pass, so entries appended during the loop are also sent.
	 */
	protected static Boolean flushTempQueueScreenview(String sessionId, final Boolean flushall){
		List<ClientMessageHeader> rem = new ArrayList<ClientMessageHeader>();
		
		if (sessionId == null){
			sessionId = Tealeaf.getCurrentSessionId();
		}
		
		//If there's nothing to merge, well then we shouldn't go any further
		if (_tempQueue != null && _tempQueue.get(sessionId) != null) {
			if (_tempQueue.get(sessionId).size() > 0){
				if (currentOrientationData == null) {
					//Try to add any last second changes that might have occured to the
					//OrientationData if it was not already created due to user interaction
					currentOrientationData = EOCore.getEnvironmentalDataService().createOrientationData();
				}
				CopyOnWriteArrayList<ClientMessageHeader> merged = _tempQueue.get(sessionId);
	
				//For each item in the merged list, add the item to the final cache
				for (int index = 0; index < merged.size(); index++) {
					ClientMessageHeader message = merged.get(index);
					
					if (message instanceof MessagePlaceHolder && flushall == false) {
						break;
					}
					
					//Now add this item to the final cache
					sendMessageToEOCore(sessionId, message, currentOrientationData);
					
					rem.add(message);
				}
				merged.removeAll(rem);
			}			
		}

		return true;
	}
	
	/**
	 * Config values are read afresh on every call, so changes take effect on the next test.
	 */
	private static Boolean getFilterMessageTypes(){		
		return EOCore.getConfigItemBoolean("FilterMessageTypes", TealeafEOLifecycleObject.getInstance());
	}
	private static Boolean getAddMessageTypeHeader(){		
		return EOCore.getConfigItemBoolean("AddMessageTypeHeader", TealeafEOLifecycleObject.getInstance());
	}	
	private static String getMessageTypes(){		
		return EOCore.getConfigItemString("MessageTypes", TealeafEOLifecycleObject.getInstance());
	}	
	
	/**
	 * 
	 * @param message
	 * @param forHeader true to test against AddMessageTypeHeader, false to test against FilterMessageTypes
	 * @return Boolean
	 * @WARNING this method is not hydrating the object (returned value), 
	 * 		should only be used to test whether the message should be sent
	 */	
	public static Boolean testMessageType(Object message, Boolean forHeader){	
	
		Integer val = null;
		
		if ((message == null) ){
			return false;
		}
		if (!((getFilterMessageTypes() && !forHeader) || 
				(getAddMessageTypeHeader() && forHeader))){
			return true;
		}
		
		if (_messageTypes == null || !_messageTypes.equals(getMessageTypes())){
			_messageTypesSet.clear();
			_messageTypes = getMessageTypes();
			for (String s : _messageTypes.split(",")){
				val = Integer.parseInt(s);
				_messageTypesSet.put(val, val);
			}
		}		

		if (message instanceof ClientMessageHeader){
			ClientMessageHeader tempMsg = (ClientMessageHeader)message;
			
			if(!_messageTypesSet.containsKey(tempMsg.getMessageType().getValue())){
				return false;
			}
		}
		else if (message instanceof String){
			String rc = (String) message;
			Matcher myMatcher = typePattern.matcher(rc);
			String value[] = null;
			String msgType = "";
			
			while (myMatcher.find()) {
				value = myMatcher.group().split(":");
				msgType = value[1];	
				
				if(_messageTypesSet.containsKey( Integer.parseInt(msgType))){
					return true;
				}			
			}
			return false;
		}
		
				
		return true;
	}
	/**
	 * Collects the distinct type numbers in the text in ascending order and returns them without
	 * brackets, e.g. text with type 10, 4 and 10 gives "4, 10"; null when the input is null or has
	 * no match.
	 */
	public static String getMessageTypes(String message){	
		String rc = null;
		Matcher myMatcher = null;
		String value[] = null;
		TreeSet<Integer> messages = null;
		
		
		String tmp = "";	
		
		if (  (message == null) ){
			return rc;
		}
		
		messages = new TreeSet<Integer>();
		
		myMatcher = typePattern.matcher(message);
		
		while (myMatcher.find()) {
			value = myMatcher.group().split(":");
			messages.add(Integer.parseInt(value[1]));
		}			
		
		if (!messages.isEmpty()){
			tmp = messages.toString();
			tmp = tmp.replace("[", "");
			tmp = tmp.replace("]", "");
			
			rc = tmp;
		}
		
				
		return rc;
	}	
	
	/**
	 * True when any fromWeb value in the text is true, e.g. one false and one true gives true;
	 * false for null or no match.
	 */
	public static Boolean testHasUICData(String message){	
		Boolean rc = false;
		Matcher myMatcher = null;
		String value[] = null;
		TreeSet<Boolean> messages = null;
		
				
	
		if (  (message == null) ){
			return rc;
		}
		
		messages = new TreeSet<Boolean>();
		
		myMatcher = fromWebPattern.matcher(message);
		
		while (myMatcher.find()) {
			value = myMatcher.group().split(":");
			messages.add(Boolean.parseBoolean(value[1]));
		}			
		
		if ((messages != null) && !messages.isEmpty()
				&& messages.contains(true)){
			rc = true;
		}
						
		return rc;
	}
	
	/**
	 * Replaces a GesturePlaceHolder with the gesture in place; if the placeholder is gone, the
	 * gesture is appended only while screen-content capture is enabled, otherwise it is dropped
	 * and false returned.
	 */
	public static Boolean updateGesture(Gesture gesture, GesturePlaceHolder gesturePlaceHolder){
		if ((gesture == null) || (gesturePlaceHolder == null)){
			LogInternal.log("Unable to add type 11 for  gesture is null, might have been garbage collected.");
			return false;
		}
		boolean bRc = false;
		int index = -1;
		
		// Cache contains Gesture Place Holder, retrieve its index in the Cache
		if (getTempMessages(gesturePlaceHolder.getSessionId()) != null 
				&& getTempMessages(gesturePlaceHolder.getSessionId()).contains(gesturePlaceHolder)){
			index = getTempMessages(gesturePlaceHolder.getSessionId()).indexOf(gesturePlaceHolder);
			// The gesture we want to add is null, remove the Gesture Placeholder from Cache
			if ((gesture == null)){
				getTempMessages(gesturePlaceHolder.getSessionId()).remove(index);			
			}
			// Otherwise we want to replace in the Cache, the Placeholder with the Gesture
			else{
				getTempMessages(gesturePlaceHolder.getSessionId()).set(index,gesture);
				bRc = getTempMessages(gesturePlaceHolder.getSessionId()).contains(gesture);
			}
		}		
		// Gesture passed in is not Null but Gesture Placeholder is not in the Cache
		// Add Gesture to the end of the Queue		
		if((gesture != null) && (bRc == false)){
			if (Tealeaf.isCaptureScreenContentsEnabled()){
				LogInternal.log("Did not find in queue the placeholder for type 4. Will force into queue");
				bRc = getTempMessages(gesturePlaceHolder.getSessionId()).add(gesture);	
			}
			else{
				LogInternal.log("Gesture not added to queue, pause is set for page.");
			}
		}	
		return bRc;
	}		
	/**
	 * Replaces a ClickPlaceHolder with the click in place, or appends the click when the
	 * placeholder is no longer queued; null arguments give false.
	 */
	public static Boolean updateClick(Control lastClick, ClickPlaceHolder clickPlaceHolder){
		if ((lastClick == null) || (clickPlaceHolder == null)){
			LogInternal.log("Unable to add type 4 for  gesture is null, might have been garbage collected.");
			return false;
		}
		boolean bRc = false;
		int index = -1;
		
		// Cache contains Click Place Holder, retrieve its index in the Cache
		if (getTempMessages(clickPlaceHolder.getSessionId()) != null 
				&& getTempMessages(clickPlaceHolder.getSessionId()).contains(clickPlaceHolder)){
			index = getTempMessages(clickPlaceHolder.getSessionId()).indexOf(clickPlaceHolder);
			// The click we want to add is null, remove the Click Placeholder from Cache
			if ((lastClick == null)){
				getTempMessages(clickPlaceHolder.getSessionId()).remove(index);			
			}
			// Otherwise we want to replace in the Cache, the Placeholder with the Click
			else{
				getTempMessages(clickPlaceHolder.getSessionId()).set(index,lastClick);
				bRc = getTempMessages(clickPlaceHolder.getSessionId()).contains(lastClick);
			}
		}		
		// Click passed in is not Null but Click Placeholder is not in the Cache
		// Add Click to the end of the Queue		
		if((lastClick != null) && (bRc == false)){
			LogInternal.log("Did not find in queue the placeholder for type 4. Will force into queue");
			bRc = getTempMessages(clickPlaceHolder.getSessionId()).add(lastClick);	
		}	
		return bRc;
	}	
}
