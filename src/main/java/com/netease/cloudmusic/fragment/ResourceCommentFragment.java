/*
 * Extends the comment screen with a header describing the resource being commented on: a playlist,
 * song, program, album, subject or MV, chosen by resourceType. readArguments decides whether the
 * header exists, and setupAdapter adds it once and keeps it hidden while loading. prepareLoad
 * fetches the resource into resObj, and also a list of related ids for songs, albums and MVs.
 * onDataPrepared then fills the header and its click action from resObj. clearData undoes the
 * per-type changes to the cover images, and after comments load the related ids go to the adapter
 * for highlighting while the title shows the comment count.
 */
package com.netease.cloudmusic.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.PlaybackDialogs;
import com.netease.cloudmusic.activity.AlbumActivity;
import com.netease.cloudmusic.activity.MVActivity;
import com.netease.cloudmusic.activity.PlayControlActivity;
import com.netease.cloudmusic.activity.PlayListActivity;
import com.netease.cloudmusic.activity.PlayerActivity;
import com.netease.cloudmusic.activity.SubjectActivity;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.data.api.ApiClient;
import com.netease.cloudmusic.meta.Album;
import com.netease.cloudmusic.meta.MV;
import com.netease.cloudmusic.meta.MusicInfo;
import com.netease.cloudmusic.meta.PlayList;
import com.netease.cloudmusic.meta.Profile;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Subject;
import com.netease.cloudmusic.meta.virtual.CommentListEntry;
import com.netease.cloudmusic.meta.virtual.PlayExtraInfo;
import com.netease.cloudmusic.service.PlayService;
import com.netease.cloudmusic.ui.NeteaseMusicSimpleDraweeView;
import com.netease.cloudmusic.ui.PagerListView;
import com.netease.cloudmusic.ui.PlaylistDraweeView;
import com.netease.cloudmusic.ui.dialog.DialogHelper;
import com.netease.cloudmusic.utils.FrescoImageHelper;
import com.netease.cloudmusic.utils.LogWriter;
import com.netease.cloudmusic.utils.NeteaseMusicUtils;

import java.util.ArrayList;
import java.util.List;

public class ResourceCommentFragment extends AbstractCommentFragment {
	/**
	 * Read from the arguments; when true, isShareable returns false.
	 */
	private boolean privatePlaylist = false;
	/**
	 * Related ids for songs, albums and MVs, or null when there are none; handed to the adapter on
	 * the first comment load.
	 */
	private List<Long> relatedIds;
	/**
	 * Whether the resource header is shown; it defaults to true and gates every header step,
	 * because the header views are only looked up when it is true.
	 */
	private boolean resourceHead;
	/**
	 * albumImage takes the place of coverImage only for albums, and clearData swaps them back.
	 */
	private NeteaseMusicSimpleDraweeView coverImage, albumImage;
	private TextView nameText, infoText;

	@Override
	protected void setupAdapter() {
		if (resourceHead) {
			Activity activity = getActivity();
			activity.setTitle(R.string.comment);
			// The header is inflated only on the first call; later calls reuse it and hide it
			// until onDataPrepared has the new resource.
			if (listView.getHeaderViewsCount() == 0) {
				View headerView = LayoutInflater.from(activity).inflate(
						R.layout.comment_header, null);
				// the header's input bar takes the place of the fragment's own, so that one bar shows
				editBlock.setVisibility(View.GONE);
				bindExtraView(headerView);
				extraView = headerView.findViewById(R.id.commentHeader);

				coverImage = (NeteaseMusicSimpleDraweeView) headerView.findViewById(R.id.commentResImage);
				albumImage = (NeteaseMusicSimpleDraweeView) headerView.findViewById(R.id.commentAlbumImage);
				nameText = (TextView) headerView.findViewById(R.id.commentResName);
				infoText = (TextView) headerView.findViewById(R.id.commentResInfo);
				listView.addHeaderView(headerView);
			} else {
				extraView.setVisibility(View.GONE);
			}
			updateResourceFromThreadId();
		}
	}

	@Override
	protected void onDataPrepared() {
		// creatorId is reset to -1 first and set only where the resource has a creator, so a song,
		// an album, an MV or a subject without a creator keeps -1.
		if (resourceHead && resObj != null) {
			extraView.setVisibility(View.VISIBLE);
			creatorId = -1;
			if (resourceType == 0) {
				final PlayList playList = (PlayList) resObj;
				creatorId = playList.getCreateUser().getUserId();
				((PlaylistDraweeView)coverImage).setPrivacyAndQuality(playList.getPrivacy(), playList.isHighQuality());
				bindHeader(coverImage, playList.getCoverUrl(), playList.getName(),
						playList.getCreateUser().getNickname());
				extraView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogWriter.logEvent("n135"); // 点击歌单评论-歌单
						PlayListActivity.start(getActivity(), playList);
					}
				});
			} else if (resourceType == 4) {
				final MusicInfo musicInfo = (MusicInfo) resObj;
				bindHeader(coverImage, musicInfo.getAlbum().getImage(),
						musicInfo.getMusicNameAndTransNames(null, false)
								.toString(), musicInfo.getSingerName());
				extraView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogWriter.logEvent("n135"); // 点击歌曲评论-歌曲
						final Activity activity = getActivity();
						// When tryPlayMusic returns false, a tap opens the player at once if the
						// same song from the same source is playing; otherwise it asks for
						// confirmation before playing the song.
						if (!PlaybackDialogs.tryPlayMusic((MusicInfo) resObj,
								getActivity(), 4)) {
							if (PlayService
									.isSameSourceAndSong(
											musicInfo.getId(),
											NeteaseMusicApplication
													.getInstance()
													.getPlayExtraInfo())) {
								PlayerActivity.startPlayerSimple(activity);
							} else {
								DialogHelper
										.showMessageDialog(
												getActivity(),
												getString(
														R.string.playMusicConfirm,
														musicInfo
																.getMusicNameAndTransNames(
																		null,
																		false)
																.toString()),
												R.string.confirm,
												new View.OnClickListener() {
													@Override
													public void onClick(
															View v) {
														PlayControlActivity
																.playMusicAndOpenPlayer(
																		activity,
																		musicInfo,
																		new PlayExtraInfo(
																				0, null,
																				20));
													}
												});
							}
						}
					}
				});
			} else if (resourceType == 1) {
				final Program program = (Program) resObj;
				creatorId = program.getDj().getUserId();
				bindHeader(coverImage, program.getCoverUrl(), program.getName(),
						program.getDj().getNickname());
				extraView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogWriter.logEvent("n135"); // 点击电台评论-节目
						final FragmentActivity activity = getActivity();
						// Programs don't go through tryPlayMusic: the player opens at once if this
						// program is already playing, otherwise a confirmation dialog starts it.
						if (PlayService.isProgramSame(program.getId())) {
							PlayerActivity.startPlayerSimple(activity);
						} else {
							DialogHelper.showMessageDialog(getActivity(),
									getString(R.string.playMusicConfirm,
											program.getName()),
									R.string.confirm, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											PlayControlActivity
													.playProgram(
															getActivity(),
															program,
															Program.getRadioPlayExtraInfo(
																	program.getRadio(),
																	"comment"));
										}
									});
						}
					}
				});
			} else if (resourceType == 6) {
				final Subject subject = (Subject) resObj;
				Profile creator = subject.getCreator();
				if (creator != null) {
					creatorId = creator.getUserId();
				}
				bindHeader(coverImage, subject.getCoverUrl(),
						subject.getMainTitle(),
						null);
				extraView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogWriter.logEvent("n135"); // 点击专题评论-专题
						SubjectActivity.start(getActivity(), subject.getId(),
								subject.getMainTitle());
					}
				});
			} else if (resourceType == 3) {
				// Albums show albumImage instead of coverImage; clearData reverses this.
				coverImage.setVisibility(View.GONE);
				albumImage.setVisibility(View.VISIBLE);

				final Album album = (Album) resObj;
				bindHeader(albumImage, album.getImage(), album.getName(),
						album.getArtistsName());
				extraView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogWriter.logEvent("n135"); // 点击专辑评论-专辑
						AlbumActivity.start(getActivity(), album.getId());
					}
				});
			} else if (resourceType == 5) {
				final MV mv = (MV) resObj;
				LayoutParams layoutParams = coverImage.getLayoutParams();
				// The MV cover is widened to 115 dp; clearData restores the width from
				// commentResImageSize.
				layoutParams.width = NeteaseMusicUtils.dpToPx(115f);
				bindHeader(coverImage, mv.getCover(), mv.getName(), mv.getArtistName());
				extraView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MVActivity.start(getActivity(), mv, new PlayExtraInfo(0, null, 0, null, "comment"));
					}
				});
			} else {
				// Any other resourceType has no header content, so the header stays hidden.
				extraView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void clearData() {
		// Resets the views changed by the album and MV branches, so a header reused for another
		// resource doesn't keep the album image or the wide cover.
		if (resourceHead) {
			coverImage.setVisibility(View.VISIBLE);
			albumImage.setVisibility(View.GONE);
			LayoutParams layoutParams = coverImage.getLayoutParams();
			layoutParams.width = NeteaseMusicUtils.getDimenPx(R.dimen.commentResImageSize);
		}
	}

	private void bindHeader(NeteaseMusicSimpleDraweeView image, String imageUrl, String name, String info) {
		FrescoImageHelper.setImageCached(image, imageUrl);
		// A null name or null info hides its text view; a non-null info also makes infoText
		// visible again.
		if (name == null) {
			nameText.setVisibility(View.GONE);
		} else {
			nameText.setText(name);
		}
		if (info == null) {
			infoText.setVisibility(View.GONE);
		} else {
			infoText.setVisibility(View.VISIBLE);
			infoText.setText(info);
		}
	}

	@Override
	protected void readArguments(Bundle args) {
		// Missing keys mean the header is shown and the playlist counts as shareable.
		resourceHead = args.getBoolean("resourceHead", true);
		privatePlaylist = args.getBoolean("privatePlaylist", false);
	}

	@Override
	protected void prepareLoad() {
		// Fetches the resource into resObj by resourceType. Songs (4), albums (3) and MVs (5) also
		// fetch related ids using the same type number, and any other type leaves resObj as it
		// was.
		if (resourceType == 0) {
			resObj = ApiClient.getInstance().getPlaylistDetail(resourceId);
		} else if (resourceType == 4) {
			resObj = ApiClient.getInstance().getMusicInfo(resourceId);
			loadRelatedIds(4);
		} else if (resourceType == 1) {
			resObj = ApiClient.getInstance().getProgram(resourceId);
		} else if (resourceType == 3) {
			resObj = ApiClient.getInstance().getAlbumById(resourceId);
			loadRelatedIds(3);
		} else if (resourceType == 6) {
			resObj = ApiClient.getInstance().getSubject(resourceId);
		} else if (resourceType == 5) {
			resObj = ApiClient.getInstance().getMv(resourceId);
			loadRelatedIds(5);
		}
	}

	private void loadRelatedIds(int type) {
		// Any failure is ignored so the main resource still loads; after a failure, a null result
		// or an empty result, relatedIds is null.
		this.relatedIds = null;
		try {
			List<Long> relatedIds = ApiClient.getInstance().getIdList(resourceId, type);
			if (relatedIds != null && relatedIds.size() > 0) {
				// The result is copied into a new list held by this fragment.
				this.relatedIds = new ArrayList<Long>();
				this.relatedIds.addAll(relatedIds);
			}
		} catch (Throwable t) {
		}
	}

	@Override
	protected void onCommentsLoaded(PagerListView<CommentListEntry> listView,
			List<CommentListEntry> comments) {
		super.onCommentsLoaded(listView, comments);
		// The steps below run only on the first page of comments.
		if (this.listView.isFirstLoad()) {
			// When pageValue's int value equals topCommentCount (for example 3 and 3) and the
			// screen is not an MVActivity, the input box takes focus and the soft keyboard opens.
			if ((pageValue.getIntValue() - topCommentCount) == 0 && !(getActivity() instanceof MVActivity)) {
				editText.requestFocus();
				((InputMethodManager) NeteaseMusicApplication.getInstance()
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.showSoftInput(editText, 0);
			}
			// An empty list is passed instead of null when there are no related ids.
			adapter.setHighlightIds(relatedIds != null ? relatedIds : new ArrayList<Long>());
		}
	}

	@Override
	protected boolean canDismissOnTouch() {
		// Returns false when there is no resource. For a song or MV it also returns false when
		// resObj has the wrong class or when tryPlayMusic or tryPlayMv with argument 2 returns
		// true. Otherwise it returns true.
		if (resObj == null) {
			return false;
		} else {
			if (resourceType == 4) {
				if (!(resObj instanceof MusicInfo)
						|| PlaybackDialogs.tryPlayMusic((MusicInfo) resObj,
								getActivity(),
								2)) {
					return false;
				}
			} else if (resourceType == 5) {
				if (!(resObj instanceof MV)
						|| PlaybackDialogs.tryPlayMv((MV) resObj, getActivity(),
								2)) {
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	protected boolean isShareable() {
		return !privatePlaylist;
	}

	@Override
	protected void updateCommentCount(int commentCount) {
		super.updateCommentCount(commentCount);
		final Activity activity = getActivity();
		// getString needs the fragment to be attached, so the title changes only while the
		// activity is alive and the fragment is added.
		if (activity != null && !activity.isFinishing() && isAdded()) {
			if (commentCount > 0) {
				// The title also counts top comments: 2 top comments and 10 others give 12. A
				// count of 0 or less shows the plain title.
				activity.setTitle(getString(R.string.commentWithCount,
						topCommentCount + commentCount));
			} else {
				activity.setTitle(getString(R.string.comment));
			}
		}
	}
}
