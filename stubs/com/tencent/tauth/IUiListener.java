/* Stand-in for Tencent's QQ SDK listener (see Tencent). */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
