/*
 * Lists groups in full from GroupApi.findGroup, ignoring paging, and binds each row's name,
 * optional description and logo.
 */
package com.yx.flybox.fragment;

import com.zalvatia.annotation.mark.MarkCache;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.bean.Page;
import com.zalvatia.network.AfImageService;
import com.zalvatia.util.java.AfStringUtil;
import com.androidquery.AQuery;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindItemLayout;
import com.yx.flybox.api.UrlApi;
import com.yx.flybox.api.imhttp.GroupApi;
import com.yx.flybox.framework.pager.AbListViewFragment;
import com.yx.flybox.model.Group;

import java.util.List;

@MarkCache
@BindLayout(R.layout.fragment_contacts_groups)
@BindItemLayout(R.layout.listitem_group)
public class ContactsGroupsFragment extends AbListViewFragment<Group> {

    @Override
    protected List<Group> onTaskListByPage(Page page, int pagetag) throws Exception {
        // page and pagetag are unused; every call fetches the list anew through findGroup.
        return GroupApi.findGroup();
    }

    @Override
    public void onItemBinding(AQuery $, Group model, int index) {
        $.id(R.id.group_title).text(model.name);
        // Empty or null descriptions hide the view, gone rather than blank, so no empty line takes
        // space.
        if (AfStringUtil.isNotEmpty(model.desc)) {
            $.id(R.id.group_discription).visible().text(model.desc);
        } else {
            $.id(R.id.group_discription).gone();
        }
        // Loads the logo from the group's id-based URL, with image_avatar as the default image.
        AfImageService.bindImage(UrlApi.groupLogo(model.id), $.id(R.id.group_avatar).getImageView(), R.mipmap.image_avatar);
    }
}
