package com.evvorix.loyaltyapp.notifications;

/**
 * The steps shared by the detail screens of messages (news and notifications): bind the views,
 * hide them while loading, show them when done and render the message date.
 */
public interface IMessagesDetailActivity {
    void bindFields();

    void bindScrollView();

    void setFieldsVisibilityForLoading(int visible);

    void setVisibleAfterLoading();

    /**
     * The argument is the screen's own message model.
     */
    void bindDateMessageValue(Object message);
}
