// Stand-in for Minecraft's Camera: where the view is and where it looks (yRot 0 south, 90 west;
// xRot 90 straight down). Its cull frustum is a 70-degree perspective view of a 16:9 window.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Camera {
    public Vec3 position = Vec3.ZERO;
    public float xRot, yRot;
    /** Third person: the camera is away from the player's eyes. */
    public boolean detached;

    public Vec3 position() { return position; }
    public boolean isDetached() { return detached; }

    public Frustum getCullFrustum() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot);
        Vector3f look = new Vector3f((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch)));
        Frustum frustum = new Frustum(new Matrix4f().lookAlong(look, new Vector3f(0, 1, 0)),
                new Matrix4f().perspective((float) Math.toRadians(70), 16F / 9, 0.05F, 1024));
        frustum.prepare(position.x, position.y, position.z);
        return frustum;
    }
}
