/*
 * Binds the list of users in the home map bottom bar and routes taps on those rows to the next
 * screen. Each three-argument add stores a user row in the adapter and a matching provider-detail
 * object at the same index in a parallel vector. getView and onItemClick both read that vector by
 * list position, and clear resets both lists together. getView also writes back to the host
 * screen: it records the logged-in user's own provider detail and relabels the host's imHere
 * button. onItemClick opens the Travelbot screen, one of the logged-in user's check-in flows, a
 * GuideDetail screen or a privacy alert, depending on the row.
 */
package com.evverex.hire.localguide.arrayAdapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.GuideDetail;
import com.evverex.hire.localguide.HomeMapCategory;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.Travelbot;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.rapi.VolleySingleton;

import java.util.Vector;

import me.grantland.widget.AutofitTextView;

public class ProvidersHomeBottomBarArrayAdapter extends ArrayAdapter<ObjectNode> implements AdapterView.OnItemClickListener {
	private final LayoutInflater inflater;
	private final HomeMapCategory context;
	private final ImageLoader imageLoader;
	/**
	 * Holds one entry per adapter item, in the same order, so position N here belongs to
	 * getItem(N); the two stay aligned only while items arrive through the three-argument add.
	 */
	private Vector<ObjectNode> providerDetails;
	/**
	 * The category from the most recent add, shared by every row; onItemClick passes it on to the
	 * Travelbot and check-in flows.
	 */
	private ObjectNode category;

	/**
	 * Set by getView when it binds the logged-in user's own row, and reset to null by clear.
	 */
	ObjectNode myProviderDetail = null;

	public ProvidersHomeBottomBarArrayAdapter(HomeMapCategory context) {
		// Resource id 0 is never used for inflation, because getView inflates its own row layout.
		super(context, 0, new Vector<ObjectNode>());
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = VolleySingleton.getInstance().getImageLoader();
		this.context = context;
		this.providerDetails = new Vector<>();
	}

	/**
	 * Adds the row and its provider detail at the same index; each call replaces the shared
	 * category with the latest one.
	 */
	public void add(ObjectNode object, ObjectNode category, ObjectNode providerDetail) {
		super.add(object);
		this.providerDetails.add(providerDetail);
		this.category = category;
	}

	@Override
	public void clear() {
		super.clear();
		// Replaces the parallel vector so that its indexes restart at 0, in step with the emptied
		// adapter list.
		providerDetails = new Vector<>();
		myProviderDetail = null;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		ViewHolder viewHolder;

		// Only a new row inflates the layout and looks up its views; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.provider_row_home_bottombar, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.profilePictureRow = convertView.findViewById(R.id.profilePictureRow);
			viewHolder.profileNameRow = convertView.findViewById(R.id.profileNameRow);
			viewHolder.profileTypeBottomBar = convertView.findViewById(R.id.profileTypeBottomBar);
			viewHolder.startTime =convertView.findViewById(R.id.startTime);
			viewHolder.endTime = convertView.findViewById(R.id.endTime);

			viewHolder.flags[0] = convertView.findViewById(R.id.flag1);
			viewHolder.flags[1] = convertView.findViewById(R.id.flag2);
			viewHolder.flags[2] = convertView.findViewById(R.id.flag3);
			viewHolder.flags[3] = convertView.findViewById(R.id.flag4);
			viewHolder.flags[4] = convertView.findViewById(R.id.flag5);
			viewHolder.flags[5] = convertView.findViewById(R.id.flag6);
			convertView.setTag(viewHolder);
		}

		viewHolder = (ViewHolder) convertView.getTag();
		// All six flags are hidden first because a recycled row may still show the previous item's
		// flags; the language loop below turns on only those it matches.
		viewHolder.flags[0].setVisibility(View.GONE);
		viewHolder.flags[1].setVisibility(View.GONE);
		viewHolder.flags[2].setVisibility(View.GONE);
		viewHolder.flags[3].setVisibility(View.GONE);
		viewHolder.flags[4].setVisibility(View.GONE);
		viewHolder.flags[5].setVisibility(View.GONE);
		// The picture view's tag names the only download it may still show, so a download started
		// for this row's previous item is dropped when it arrives.
		viewHolder.profilePictureRow.setTag(null);

		ObjectNode item = getItem(position);

		if (item != null) {
			int userType = item.path("userType").asInt(0);
			// Rows with userType 4 take a fixed picture, name, colour and subtitle from resources
			// and ignore the item's other fields.
			if (userType == 4) {
				viewHolder.profilePictureRow.setImageResource(R.drawable.travelbot);
				viewHolder.profileNameRow.setText(context.getString(R.string.travelBot));
				viewHolder.profileNameRow.setTextColor(0xFF0063C3);
				viewHolder.profileTypeBottomBar.setText(context.getString(R.string.yourTravelBuddy));
				if (viewHolder.startTime != null) viewHolder.startTime.setVisibility(View.GONE);
				if (viewHolder.endTime != null) viewHolder.endTime.setVisibility(View.GONE);

			} else {
				String _name = item.path("publicNick").asText();

				// A missing publicNick also ends up here, because path on a missing field yields
				// an empty string.
				if (_name.length() == 0) _name = getContext().getString(R.string.anonymous);

				String _type = "";
				// userType 0 is labelled as a tourist, and every other value that reaches this
				// branch is labelled as a guide.
				if (userType == 0) {     // Tourist
					_type = getContext().getString(R.string.Tourist);
				} else {                                        // Guide
					_type = getContext().getString(R.string.guide);
				}

				String id = item.get("id").asText();
				// The logged-in user's own row shows the "you" label and records its provider
				// detail. It also changes the host screen's button text, and this happens each
				// time the row is bound.
				if (id.equals(LoginManager.getInstance().getUserId())) {
					_type = getContext().getString(R.string.you);
					myProviderDetail = providerDetails.get(position);
					context.imHere.setText(context.getString(R.string.editCheckin));
				}

				String _pictureUrl = LoginManager.getProfilePictureUrlFromUserInfo(item);

				boolean sharePhotoAndName = item.path("sharePhotoAndName").asBoolean();

				// The user's own picture is shown even when their sharePhotoAndName flag is off.
				if (id.equals(LoginManager.getInstance().getUserId())) sharePhotoAndName = true;

				if (sharePhotoAndName && _pictureUrl != null && _pictureUrl.length() > 0) {

					// A cache hit shows the bitmap at once and leaves the tag null. On a miss, the
					// placeholder stays until the background task delivers the picture for the URL
					// put in the tag.
					Bitmap bitmap = context.getBitmapFromMemCache(_pictureUrl);
					if (bitmap != null) {
						viewHolder.profilePictureRow.setImageBitmap(bitmap);
					} else {
						viewHolder.profilePictureRow.setImageResource(R.drawable.user);
						viewHolder.profilePictureRow.setTag(_pictureUrl);
						BitmapWorkerTaskVolley task = new BitmapWorkerTaskVolley(viewHolder.profilePictureRow);
						task.execute(_pictureUrl, context);
					}

				} else {
					viewHolder.profilePictureRow.setImageResource(R.drawable.user);
				}

				viewHolder.profileNameRow.setText(_name);
				viewHolder.profileNameRow.setTextColor(0xFF000000);
				viewHolder.profileTypeBottomBar.setText(_type);
				if (viewHolder.startTime != null) viewHolder.startTime.setVisibility(View.GONE);
				if (viewHolder.endTime != null) viewHolder.endTime.setVisibility(View.GONE);

				JsonNode languagesTmp = item.path("languages");
				if (languagesTmp != null && languagesTmp.isArray()) {
					ArrayNode languages = (ArrayNode) languagesTmp;
					// At most six languages are shown, each in its own slot. For example,
					// ["en","xx","de"] shows the UK flag in slot 0, leaves slot 1 hidden and shows
					// the German flag in slot 2.
					for (int i = 0; i < languages.size() && i < viewHolder.flags.length; i++) {
						String country = languages.get(i).asText();
						switch (country) {
							case "it":
								viewHolder.flags[i].setVisibility(View.VISIBLE);
								viewHolder.flags[i].setImageResource(R.drawable.flag_italy);
								break;
							case "fr":
								viewHolder.flags[i].setVisibility(View.VISIBLE);
								viewHolder.flags[i].setImageResource(R.drawable.flag_france);
								break;
							case "de":
								viewHolder.flags[i].setVisibility(View.VISIBLE);
								viewHolder.flags[i].setImageResource(R.drawable.flag_germany);
								break;
							case "es":
								viewHolder.flags[i].setVisibility(View.VISIBLE);
								viewHolder.flags[i].setImageResource(R.drawable.flag_spain);
								break;
							case "en":
								viewHolder.flags[i].setVisibility(View.VISIBLE);
								viewHolder.flags[i].setImageResource(R.drawable.flag_uk);
								break;
							case "zh":
								viewHolder.flags[i].setVisibility(View.VISIBLE);
								viewHolder.flags[i].setImageResource(R.drawable.flag_china);
								break;
						}
					}
				}
			}
		}
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
		ObjectNode item = getItem(position);
		if (item != null) {
			// Chooses the destination from userType, whether the row is the logged-in user,
			// checkinType and the sharing flag.
			int userType = item.path("userType").asInt(0);
			if (userType == 4) {

				// Uses the shared category set by the last add, not one tied to this row.
				String idCategory = category.get("id").asText();

				Intent intent = new Intent(context, Travelbot.class);
				intent.putExtra("idCategory", idCategory);
				try {
					intent.putExtra("category",Constants.objectMapper.writeValueAsString(category));
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}
				intent.putExtra("idTravelbot",item.get("id").asText());
				context.startActivityForResult(intent,123);

			} else {

				String id = item.get("id").asText();
				if (id.equals(LoginManager.getInstance().getUserId())) {
					// On the user's own row, checkinType 1 opens the guide check-in flow; any
					// other value, including a missing one, opens the tourist flow.
					ObjectNode providerDetail = providerDetails.get(position);
					int checkinType = providerDetail.path("checkinType").asInt(0);
					if (checkinType == 1) {
						IamHereButton ih = new IamHereButton();
						ih.iamHereGuide(context, category, providerDetail);
					} else {
						IamHereButton ih = new IamHereButton();
						ih.iamHereTourist(context, category, providerDetail);
					}
				} else {

					ObjectNode providerDetail = providerDetails.get(position);
					int checkinType = providerDetail.path("checkinType").asInt();

					// Another user with a non-zero userType and checkinType 1 opens GuideDetail
					// with both their user info and their provider detail.
					if (userType != 0 && checkinType == 1) { // user is a guide in the classical class for guide/tourist

						Intent newActivity = new Intent(context,GuideDetail.class);
						try {
							newActivity.putExtra("user",Constants.objectMapper.writeValueAsString(item));
							newActivity.putExtra("providerDetail",Constants.objectMapper.writeValueAsString(providerDetail));
						} catch (JsonProcessingException e) {
							e.printStackTrace();
						}
						context.startActivityForResult(newActivity,123);

					} else {

						// Any other user can be opened only when they allow everybody to connect;
						// GuideDetail then gets the tourist flag and an empty provider detail.
						boolean everybodyCanConnectWithMe = item.path("everybodyCanConnectWithMe").asBoolean();
						if (everybodyCanConnectWithMe) {

							Intent newActivity = new Intent(context, GuideDetail.class);
							try {
								newActivity.putExtra("tourist", true);
								newActivity.putExtra("user", Constants.objectMapper.writeValueAsString(item));
								newActivity.putExtra("providerDetail", "{}");
							} catch (JsonProcessingException e) {
								e.printStackTrace();
							}
							context.startActivityForResult(newActivity,123);
						} else {
						// Users who have not allowed connections produce a privacy alert instead
						// of opening a screen.
						Library.securedAlert(context, context.getString(R.string.userdontShare), "Ok", "Privacy", false, null);
					}
				}
				}
			}
		}
	}

	/**
	 * Keeps the row's view references in the row's tag so that recycled rows skip findViewById;
	 * getView null-checks startTime and endTime before hiding them.
	 */
	private class ViewHolder {

		ImageView[] flags = new ImageView[6];
		CircleStandardImageView profilePictureRow;
		AutofitTextView profileNameRow;
		TextView profileTypeBottomBar;
		TextView startTime;
		TextView endTime;
	}
}
