/*
 * Holds a parsed claim result: its kind in resultType, subject and message text, and one
 * kind-specific payload in misc. Each payload setter replaces misc with a new subclass instance.
 * Callers check resultType and cast getMisc to the matching subclass: OpenInternalLink,
 * NotificationMiscType for video and voucher results, or EarnPoints. The payload classes are
 * non-static inner classes, so each instance is created through an enclosing ClaimModel.
 */
package com.evvorix.loyaltyapp.imagerecognition;

public class ClaimModel {

    public enum ClaimType {
        TYPE_OPEN_INTERNAL_LINK,
        TYPE_SHOW_VIDEO_MESSAGE,
        TYPE_EARN_POINTS,
        TYPE_EARN_VOUCHER
    }

    /**
     * Public and assigned directly by the parsing code; no setter keeps it in step with misc, so
     * both must be set together.
     */
    public ClaimType resultType;
    public abstract class MiscType {}
    private MiscType misc;

    private String mSubject;
    private String mMessage;

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public void setInternalLinkMisc(String internalLinkType, String internalLink) {
        misc = new OpenInternalLink(internalLinkType, internalLink);
    }

    /**
     * Builds the payload from an id alone, while the overload below stores an instance that is
     * already built.
     */
    public void setNotificationMisc(String notificationId) {
        misc = new NotificationMiscType(notificationId);
    }

    public void setNotificationMisc(NotificationMiscType notificationMiscType) {
        misc = notificationMiscType;
    }

    public void setEarnPointsMisc(Boolean successful, int amount) {
        misc = new EarnPoints(successful, amount);
    }
    public MiscType getMisc() {
        return this.misc;
    }

    public class NotificationMiscType extends MiscType {

        public NotificationMiscType(String notificationId) {
            this.notificationId = notificationId;
        }

        public String notificationId;
    }

    public class OpenInternalLink extends MiscType {

        public OpenInternalLink(String internalLinkType, String internalLink) {
            this.internalLinkType = internalLinkType;
            this.internalLink = internalLink;
        }

        public String internalLinkType;
        public String internalLink;
    }

    public class EarnPoints extends MiscType {

        public EarnPoints(Boolean successful, int amount) {
            this.amount = amount;
            this.successful = successful;
        }

        /**
         * amount is 0 when the server omitted it. successful is boxed and can be null.
         */
        public int amount;
        public Boolean successful;
    }
}
