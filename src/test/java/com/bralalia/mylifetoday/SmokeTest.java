package com.bralalia.mylifetoday;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		LifeTodayActivity a = Robolectric.buildActivity(LifeTodayActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.viewPager));
	}
}
