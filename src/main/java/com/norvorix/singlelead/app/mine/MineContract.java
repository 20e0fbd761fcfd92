/*
 * Pairs the profile screen's view callbacks with an abstract presenter that loads user info.
 * MinePresenter answers baseInfo by calling one of the two view methods, and only while its view
 * is set.
 */
package com.norvorix.singlelead.app.mine;

import android.content.Context;

import com.norvorix.singlelead.common.BasePresenter;
import com.norvorix.singlelead.common.BaseView;
import com.norvorix.singlelead.model.UserModel;

public interface MineContract {

  interface View extends BaseView<Presenter> {

    /**
     * @Description 查询用户信息成功
     */
    void baseInfoSuccess(UserModel userModel);

    /** 错误 */
    void baseInfoError();
  }

  /**
   * baseInfo is package-private, so only code in this package can start the load.
   */
  abstract class Presenter extends BasePresenter<View> {

    public Presenter(View rootView) {
      super(rootView);
    }

    /**
     * @Description 查询用户信息
     */
    abstract void baseInfo(Context context);
  }
}
