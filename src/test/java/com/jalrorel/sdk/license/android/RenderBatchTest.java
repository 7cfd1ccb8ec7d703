package com.jalrorel.sdk.license.android;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.khronos.opengles.GL11;
import org.junit.Test;

/** RenderBatch queuing sprite quads and flushing them to a GL11 that records its calls. */
public class RenderBatchTest {

	private final List<String> calls = new ArrayList<>();
	private FloatBuffer vertices, texCoords;

	/**
	 * Records only texture binds, draws and matrix push/pop, and keeps the last vertex and
	 * texture-coordinate buffers. Every call returns null, so a GL method with a primitive result
	 * would throw here.
	 */
	private final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class},
			(proxy, method, args) -> {
				String name = method.getName();
				if (name.equals("glVertexPointer")) {
					// The pointer is the fourth argument of glVertexPointer and glTexCoordPointer.
					vertices = (FloatBuffer) args[3];
				} else if (name.equals("glTexCoordPointer")) {
					texCoords = (FloatBuffer) args[3];
				} else if (name.equals("glBindTexture")) {
					calls.add("bind " + args[1]);
				} else if (name.equals("glDrawArrays")) {
					calls.add("draw " + args[1] + "+" + args[2]);
				} else if (name.equals("glPushMatrix") || name.equals("glPopMatrix")) {
					calls.add(name);
				}
				return null;
			});

	private final Sprite a = new Sprite(new Texture(7, 64, 32));
	private final Sprite b = new Sprite(new Texture(9, 16, 16));

	@Test
	public void mergesRunsOfOneTextureAndFlushesToGl() {
		RenderBatch batch = new RenderBatch(gl);
		// An empty batch issues no GL call at all, not even push/pop.
		batch.flush();
		assertEquals("[]", calls.toString());
		batch.draw(a, 10, 20, 32, 16, 16, 8, 32, 16);
		batch.draw(a, 0, 0, 1, 1, 0, 0, 1, 1);
		batch.draw(b, 0, 0, 1, 1, 0, 0, 1, 1);
		batch.draw(a, 0, 0, 1, 1, 0, 0, 1, 1);
		batch.flush();
		// Six vertices per quad. The two quads of a merge into 0+12, b breaks the run, and the
		// last a starts a new run at 18 instead of joining the first.
		assertEquals("[glPushMatrix, bind 7, draw 0+12, bind 9, draw 12+6, bind 7, draw 18+6, glPopMatrix]", calls.toString());
		float[] quad = new float[12];
		vertices.get(quad);
		// Quad at (10, 20) of size 32x16: x from 10 to 42, y from 20 to 36, as two triangles.
		assertEquals("[10.0, 20.0, 42.0, 20.0, 10.0, 36.0, 42.0, 20.0, 42.0, 36.0, 10.0, 36.0]", java.util.Arrays.toString(quad));
		texCoords.get(quad);
		// Region (16, 8) 32x16 on a 64x32 texture: u = 16/64 = 0.25 to 48/64 = 0.75, and v = 8/32
		// = 0.25 to 24/32 = 0.75.
		assertEquals("[0.25, 0.25, 0.75, 0.25, 0.25, 0.75, 0.75, 0.25, 0.75, 0.75, 0.25, 0.75]", java.util.Arrays.toString(quad));
	}

	@Test
	public void fullBatchIsFlushedAndEmptiedBeforeTheNextQuad() {
		RenderBatch batch = new RenderBatch(gl);
		// One quad more than CAPACITY, so the full batch is drawn before the last quad is queued.
		for (int i = 0; i <= QuadBatch.CAPACITY; i++) {
			batch.draw(b, i, 0, 1, 1, 0, 0, 1, 1);
		}
		batch.flush();
		assertEquals("[glPushMatrix, bind 9, draw 0+" + QuadBatch.CAPACITY * 6 + ", glPopMatrix, glPushMatrix, bind 9, draw 0+6, glPopMatrix]",
				calls.toString());
		// The buffer is refilled from the start, so its first x is the last quad's i = CAPACITY.
		assertEquals((float) QuadBatch.CAPACITY, vertices.get(0), 0f);
	}
}
