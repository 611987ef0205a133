package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelredor.neo.Models.MindMap;
import com.pelredor.neo.Views.MindMapView.Layout;
import com.pelredor.neo.Views.MindMapView.Node;
import com.pelredor.neo.Views.MindMapView.Painter;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The force layout of the mind map: springs along the tree's edges, repulsion between nodes, the centre pinned. */
@RunWith(RobolectricTestRunner.class)
public class MindMapLayoutTest {

	private static Layout layout(String json) throws Exception {
		new Painter(RuntimeEnvironment.getApplication(), 1); // the palette that the nodes take their colours from
		Layout layout = new Layout();
		layout.updateData(MindMap.json2Bean(new JSONArray(json)), 1);
		return layout;
	}

	@Test
	public void aTagSettlesAtItsEdgesLengthFromThePinnedCentre() throws Exception {
		Layout layout = layout("[{\"java\": {\"flag\": 0}}]");
		Node centre = layout.nodes.get(0), tag = layout.nodes.get(1);
		tag.position.set(600, 0);
		for (int i = 0; i < 200; i++) layout.applyForce();
		// The spring's rest length is the edge's weight plus 3 for each neighbour of either end
		// (100 + 3 + 3); the tag settles beyond it, where the centre's push meets the spring
		// (within the rounding of Math.log).
		assertEquals(0, centre.position.x);
		assertEquals(0, centre.position.y);
		assertEquals(414, tag.position.x, 2);
		assertTrue(tag.is_idle);
	}

	@Test
	public void tagsTooCloseArePushedApartAndADraggedOneStays() throws Exception {
		Layout layout = layout("[{\"java\": {\"flag\": 0}}, {\"kotlin\": {\"flag\": 0}}]");
		Node java = layout.nodes.get(1), kotlin = layout.nodes.get(2);
		java.position.set(106, 0);
		kotlin.position.set(106, 20);
		layout.applyForce();
		assertTrue(java.position.y < 0);
		kotlin.is_dragged = true;
		kotlin.position.set(300, 300);
		layout.applyForce();
		assertEquals(300, kotlin.position.x);
		assertEquals(300, kotlin.position.y);
	}
}
