/*
 * Binds one article into the image-style row of the community list and serves view type 5 for the
 * multi-type adapter. The article type chooses a video thumbnail, the first image or no image
 * block. The description, the config block and the counters are then applied in that order. Later
 * steps can change the content text visibility that earlier steps set, so their order decides what
 * a row finally shows.
 */
package com.tormeren.community.ui.main;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.provider.BaseItemProvider;
import com.tormeren.DeviceHelper;
import com.tormeren.image.ImageLoader;
import com.tormeren.community.R;
import com.tormeren.data.bean.ArticleList;
import com.tormeren.data.bean.BaseCommunityBean;
import com.google.common.base.Strings;

class ArticleImageProvider extends BaseItemProvider<BaseCommunityBean, BaseViewHolder> {
    /**
     * This must equal the value CommunityAdapter.getArticleViewType returns for types other than
     * 1, or those rows would find no provider.
     */
    @Override public int viewType() {
        return 5;
    }

    @Override public int layout() {
        return R.layout.community_item_article_image;
    }

    @Override public void convert(BaseViewHolder helper, BaseCommunityBean data, int position) {
        bindArticle(helper, data, position);
    }

    public void bindArticle(BaseViewHolder helper, BaseCommunityBean data, int position) {
        // The cast assumes every bean routed here is an ArticleBean; any other subtype throws
        // ClassCastException.
        final ArticleList.ArticleBean item = (ArticleList.ArticleBean) data;
        final ImageView imgAvatar = helper.getView(R.id.iv_avatar);
        final TextView tvAuthor = helper.getView(R.id.tv_author);
        final TextView tvOfficialNotice = helper.getView(R.id.tv_official_notice);
        final TextView tvHot = helper.getView(R.id.tv_hot);
        final TextView tvHotTop = helper.getView(R.id.tv_hot_top);
        final TextView tvPublishTime = helper.getView(R.id.tv_publish_time);
        final ConstraintLayout imgLayout = helper.getView(R.id.cl_img);
        final TextView tvTitle = helper.getView(R.id.tv_title);
        final TextView tvContent = helper.getView(R.id.tv_content);
        final ImageView ivImg = helper.getView(R.id.iv_image);
        final ImageView ivVideoMark = helper.getView(R.id.iv_video_mark);
        final View configMark = helper.getView(R.id.config_mark);
        final ImageView ivGameIcon = helper.getView(R.id.iv_game_icon);
        final TextView tvConfigName = helper.getView(R.id.tv_config_name);
        final TextView tvDownloadStatus = helper.getView(R.id.tv_download_status);
        final TextView tvInfo = helper.getView(R.id.tv_info);
        final TextView tvViewNum = helper.getView(R.id.tv_view_num);
        final TextView tvPrizeNum = helper.getView(R.id.tv_prize_num);
        final TextView tvCommentNum = helper.getView(R.id.tv_comment_num);
        ImageLoader.getInstance().load(imgAvatar, imgAvatar, item.getAvatar());
        tvAuthor.setText(item.getAuthor());
        // Rows are recycled, so each toggle sets both states; setting only VISIBLE would leave a
        // badge on a reused row for an ordinary article.
        if (item.isOfficial()) {
            tvOfficialNotice.setVisibility(VISIBLE);
        } else {
            tvOfficialNotice.setVisibility(GONE);
        }

        if (item.isTop()) {
            tvHotTop.setVisibility(VISIBLE);
        } else {
            tvHotTop.setVisibility(GONE);
        }

        tvPublishTime.setText(item.getUpdatetime_text());
        tvTitle.setText(item.getTitle());

        // 4: video article, 3: image article
        if (item.getArticleType() == 4) {

            // This hides the content text for video rows, but the description check below can show
            // it again.
            tvContent.setVisibility(GONE);
            ivVideoMark.setVisibility(VISIBLE);
            ivImg.setVisibility(VISIBLE);
            imgLayout.setVisibility(VISIBLE);
            ImageLoader.getInstance().load(ivImg, ivImg, item.getVideo_img());
        } else if (item.getArticleType() == 3) {
            tvContent.setVisibility(VISIBLE);
            ivVideoMark.setVisibility(GONE);
            ivImg.setVisibility(VISIBLE);
            imgLayout.setVisibility(VISIBLE);

            // Only the first image is shown; get(0) needs a type 3 article to carry at least one
            // image.
            ImageLoader.getInstance().load(ivImg, ivImg, item.getImage().get(0).getUrl());
        } else {
            // This branch leaves tvContent alone, and the description check below decides it.
            imgLayout.setVisibility(GONE);
            ivVideoMark.setVisibility(GONE);
            ivImg.setVisibility(GONE);
        }

        // Runs after the type branch, so the description alone decides whether content text shows;
        // a video article with a description ends up showing it.
        if (Strings.isNullOrEmpty(item.getDescription())) {
            tvContent.setVisibility(GONE);
        } else {
            tvContent.setVisibility(VISIBLE);
            tvContent.setText(item.getDescription());
        }

        if (item.isConfigType()) {
            configMark.setVisibility(VISIBLE);
            if (item.getCfg_info() != null) {
                // For config articles that have cfg_info, the content text is hidden again,
                // overriding the description check, because the config block takes its place.
                tvContent.setVisibility(GONE);
                ivGameIcon.setImageResource(
                        ArticleList.ArticleBean.CfgInfoBean.getConfigDeviceMark(ArticleList.ArticleBean.CfgInfoBean.convertNetDeviceTypeToLocal(item.getCfg_info().getVersion())));
                tvConfigName.setText(String.format("%s/%s",
                        DeviceHelper.getGamepadName(item.getCfg_info().getGamepad()),
                        item.getCfg_info().getModel_name()));
                final int downnum = item.getCfg_info().getDownnum();
                // For example, downnum 12 is formatted into the _times_download string, while 0 or
                // less shows the no_download_current text.
                tvDownloadStatus.setText(downnum > 0 ?
                        String.format(mContext.getString(R.string._times_download), downnum) :
                        mContext.getString(R.string.no_download_current));
                tvInfo.setText(item.getCfg_info().getGame_name());
            }
        } else {
            configMark.setVisibility(GONE);
        }

        // Counts are turned into text first, because an int passed straight to setText would be
        // read as a string resource id.
        tvViewNum.setText(String.valueOf(item.getViews()));
        tvPrizeNum.setText(String.valueOf(item.getLikes()));
        tvCommentNum.setText(String.valueOf(item.getComments()));

    }

}
