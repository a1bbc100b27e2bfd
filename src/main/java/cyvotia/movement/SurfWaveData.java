package cyvotia.movement;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import robocode.Bullet;

final class SurfWaveData {
    final double[] features;
    final double linearGF;
    List<DangerModel.Neighbour> hitNeighbours;
    List<DangerModel.Neighbour> visitNeighbours;
    Point2D.Double predicted;
    /**
     * NaN means not yet set; test it with Double.isNaN, since NaN never equals itself.
     */
    double reachedGF = Double.NaN;
    // Angular ranges shadowed by our own bullets.
    List<double[]> shadows = new ArrayList<double[]>();
    // Shadow ranges per bullet, so a single bullet's shadows can be removed.
    final Map<Bullet, List<double[]>> shadowParts = new IdentityHashMap<Bullet, List<double[]>>();

    SurfWaveData(double[] features, double linearGF) {
        // Keeps the caller's array itself, so later writes to that array show here.
        this.features = features;
        this.linearGF = linearGF;
    }
}
