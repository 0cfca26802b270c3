/*
 * Round-trips a SaverBookModel through an Android Parcel under Robolectric and checks that each
 * field, including a null completion date, comes back equal.
 */
package com.evvorix.loyaltyapp.saverbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Parcel;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A saver book travels to its detail screen as a Parcelable: every field must come back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SaverBookModelTest {

    @Test
    public void parcelKeepsEveryFieldAndNullDates() {
        SaverBookModel book = new SaverBookModel();
        book.id = "sb1";
        book.title = "Stempelkaart";
        book.expiration = new Date(1_800_000_000_000L);
        book.completedDate = null;
        book.stampsNeeded = 10;
        book.rewardedStamps = 3;
        book.finalStampImageUrl = "http://localhost/final.png";

        Parcel parcel = Parcel.obtain();
        book.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from where writeToParcel began; without it the read
        // would start after the written data.
        parcel.setDataPosition(0);
        SaverBookModel copy = SaverBookModel.CREATOR.createFromParcel(parcel);
        // Recycled only after the copy is built, since createFromParcel reads from this parcel.
        parcel.recycle();

        assertEquals("sb1", copy.id);
        assertEquals("Stempelkaart", copy.title);
        assertEquals(book.expiration, copy.expiration);
        // A null date must come back as null, not as some default Date.
        assertNull(copy.completedDate);
        assertEquals(10, copy.stampsNeeded);
        assertEquals(3, copy.rewardedStamps);
        assertEquals("http://localhost/final.png", copy.finalStampImageUrl);
    }
}
