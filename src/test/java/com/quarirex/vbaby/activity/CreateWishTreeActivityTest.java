package com.quarirex.vbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quarirex.vbaby.AppTestBase;
import com.txtws.lvmeng.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import watchplatform.Seed;

public class CreateWishTreeActivityTest extends AppTestBase {

    /** planting makes a new tree current (the old one goes to the history) and opens the current tree */
    @Test
    public void plantedTreeIsCurrentAndOpened() {
        signIn(openLogin(), ADMIN, ADMIN_PWD);
        CreateWishTreeActivity create = Robolectric.buildActivity(CreateWishTreeActivity.class).setup().get();
        create.findViewById(R.id.plant_btn).performClick();
        // The tree opens only after the platform answers, so the test waits for the started
        // activity.
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);

        Intent tree = shadowOf(create).getNextStartedActivity();
        assertEquals(WishTreeActivity.class.getName(), tree.getComponent().getClassName());
        // The flags must equal FLAG_CURRENT exactly, with no other flag set.
        assertEquals(WishTreeActivity.FLAG_CURRENT, tree.getFlags());
        synchronized (server.seed) {
            List<Seed.WishTree> trees = server.seed.watches.get(0).wishTrees;
            // Index 0 is the seeded tree and index 1 the planted one, which starts at level 1.
            assertEquals(2, trees.get(0).status);
            assertEquals(1, trees.get(1).status);
            assertEquals(1, trees.get(1).level);
        }
    }
}
