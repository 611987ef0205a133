/*
 * Holds the nodes of a mind map in a flat list and moves them with a force-directed simulation.
 * updateData walks the tag tree recursively and turns each bean into a Node with a random start
 * position, a mass, a radius and a colour. It then adds an edge from each node to each entry of
 * its children_ids. After that, applyForce is called again and again. Each pass sums, for every
 * free node, the repulsion from all other nodes and the spring pull along edges, scales that sum
 * by SPEED, moves the node and clamps it to its bound. dragging_ids and the lock flag let callers
 * hold nodes, or the whole layout, still.
 */
package com.pelredor.neo.Views.MindMapView;

import android.graphics.Point;
import android.graphics.Rect;

import com.pelredor.neo.Models.MindMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class Layout {
    /**
     * Nodes are kept in insertion order, which is a depth-first walk of the tag tree with each
     * parent before its children.
     */
    public ArrayList<Node> nodes = new ArrayList<>();
    /**
     * Used as a set, since only the keys matter; force updates skip a node whose key is present.
     */
    public HashMap<Integer, Void> dragging_ids = new HashMap<>();
    private Random random = new Random();
    private int levels_count;
    /**
     * While this is true, applyForce moves no node.
     */
    private boolean is_locked;

    // Contain node tree and calculate force of nodes
    public Layout() {

    }

    public void clearData() {
        nodes.clear();
    }

    /**
     * levels_count must be stored before updateNodes runs, because addNode reads it to decide
     * whether to double masses.
     */
    public void updateData(MindMap.MindMapBean mindmap_bean, int levels_count) {
        this.levels_count = levels_count;
        updateNodes(mindmap_bean);
        updateEdges();
    }

    private void updateNodes(MindMap.MindMapBean mindmap_bean) {
        // A bean with id 0 clears the list before it is added.
        if (mindmap_bean.id == 0) {
            nodes.clear();
        }
        addNode(mindmap_bean);
        // Child lists are kept only for levels 0 and 1. They are rebuilt after every insertion, so
        // each list is complete once the recursion has added all descendants.
        for (Node n : nodes) {
            if (n.level < 2) {
                n.children_ids = findChildrenIdsById(n.id);
            }
        }
        // A null tag list ends this branch of the depth-first recursion.
        ArrayList<MindMap.MindMapBean> tags = mindmap_bean.tags;
        if (tags != null) {
            int len = tags.size();
            for (int i = 0; i < len; i++) {
                MindMap.MindMapBean child = tags.get(i);
                updateNodes(child);
            }
        }

    }

    private void updateEdges() {
        int len = nodes.size();
        for (int n = 0; n < len; n++) {
            Node nodeI = nodes.get(n);
            if (nodeI.children_ids.size() > 0) {
                ArrayList<Integer> ch = nodeI.children_ids;
                int chlen = ch.size();
                for (int m = 0; m < chlen; m++) {
                    Node nodeJ = nodes.get(ch.get(m));
                    // addEdge records the link on both ends, so each parent-child pair adds one to
                    // the neighbors_count of each node.
                    addEdge(nodeI, nodeJ, Node.EDGE_WEIGHT);
                }
            }
        }
    }

    private void addEdge(Node node1, Node node2, int weight) {
        node1.edges.put(node2.id, weight);
        node2.edges.put(node1.id, weight);
        node1.neighbors_count++;
        node2.neighbors_count++;
    }

    private void addNode(MindMap.MindMapBean bean) {
        Node n = new Node();
        n.id = bean.id;
        n.level = bean.level;
        n.parent_id = bean.parent_id;
        n.group = bean.group;
        n.tag_info = new Node.TagInfo(bean.name, bean.display_name, (bean.flag == 0));
        // The start is a random grid point, with x from 0 to 315 in steps of 35 and y from 0 to
        // 495 in steps of 55; the forces then spread the nodes out from this small area.
        n.position = new Point(random.nextInt(10) * 35, random.nextInt(10) * 55);
        switch (bean.level) {
            // The root is three times as heavy and gets a zero-size bound at the origin, which
            // applyBound uses to pin it at (0,0).
            case 0:
                n.mass = Node.BASE_MASS * 3;
                setBound(n, 0, 0, 0, 0);
                break;
            case 1:
                n.mass = Node.BASE_MASS * 2;
                n.weight = n.group;
                break;
            default:
                n.mass = Node.BASE_MASS;
                n.weight = n.id %10;
        }
        // With fewer than two levels every mass doubles, so a leaf goes from 12 to 24 and
        // repulsion grows fourfold.
        if (levels_count < 2) {
            n.mass <<= 1;
        }
        // Set range
        n.range = new Rect(n.position.x - Node.BOUNDARY_SIZE,
                n.position.y - Node.BOUNDARY_SIZE,
                n.position.x + Node.BOUNDARY_SIZE,
                n.position.y + Node.BOUNDARY_SIZE);
        // Set color
        if (bean.level ==0 && n.group>=0) {
            n.color = Painter.colors[n.group%Painter.colors.length];
        }
        // Set node radius
        if (bean.level < 2) {
            // The radius of upper-level nodes shrinks as group grows: group 3 gives twice
            // BASE_NODE_RADIUS plus (20-6)*3 = 42.
            n.radius = (Painter.BASE_NODE_RADIUS << 1) +(20 - n.group*2) * 3;
        } else {
            n.radius = Painter.BASE_NODE_RADIUS;
        }
        nodes.add(n);
    }

    /**
     * Spring force along an edge, whose rest length is the edge weight plus three for each
     * neighbour of either end. With weight 100 and neighbour counts 1 and 3, the rest length is
     * 112. At distance 212 the factor is (212-112)/112 ≈ 0.89, which pulls the two nodes toward
     * each other; a distance below 112 gives a negative factor that pushes them apart.
     */
    public void updateAttractiveForce(Node nodeI, Node nodeJ, Distance distance) {
        if (nodeI.edges.containsKey(nodeJ.id)) {
            int _d = nodeI.edges.get(nodeJ.id) + (nodeI.neighbors_count + nodeJ.neighbors_count) *3;
            float attractive_force = (distance.d - _d) / _d;
            if (distance.d == 0) {
                return;
            }

            // A node listed in dragging_ids keeps its force unchanged.
            if (!dragging_ids.containsKey(nodeI.id)) {
                nodeI.force.x -= distance.dx * attractive_force / distance.d;
                nodeI.force.y -= distance.dy * attractive_force / distance.d;
            }
            if (!dragging_ids.containsKey(nodeJ.id)) {
                nodeJ.force.x += distance.dx * attractive_force / distance.d;
                nodeJ.force.y += distance.dy * attractive_force / distance.d;
            }
        }
    }

    /**
     * Pushes only nodeI away from nodeJ; the opposite push is added when the outer loop reaches
     * nodeJ. Two leaves 100 apart give 20*12*12/10000 = 0.288, times ln(1800-100) ≈ 7.44, which is
     * about 2.14.
     */
    public void updateRepulsiveForce(Node nodeI, Node nodeJ, Distance distance) {
        if (distance.d == 0 || distance.d2 == 0) {
            return;
        }
        float repulsive_force = Node.GRAVITY * nodeI.mass * nodeJ.mass / distance.d2;
        float df = Node.MAX_REPULSIVE_FORCE_DISTANCE - distance.d;
        // At or beyond MAX_REPULSIVE_FORCE_DISTANCE, no log factor is applied.
        if (df >0) {
            repulsive_force *= Math.log(df);
        }
        // A force at or above the cap is dropped entirely, not clamped.
        if (repulsive_force < Node.MAX_REPULSIVE_FORCE) {
            nodeI.force.x += distance.dx *repulsive_force / distance.d;
            nodeI.force.y += distance.dy *repulsive_force / distance.d;
        }
    }

    public void setLock(boolean lock) {
        is_locked = lock;
    }

    public void applyForce() {

        int len = nodes.size();
        for (int i = 0; i< len; i++) {
            if (is_locked) {
                continue;
            }
            Node nodeI = nodes.get(i);
            // Dragged nodes stay where the touch handler puts them.
            if (nodeI.is_dragged) {
                continue;
            }
            // Repulsion is taken from every other node; attraction is applied once per pair, when
            // the later node in the list is reached as nodeJ.
            for (int j = 0; j< len; j++) {
                if (i != j && !is_locked) {
                    Node nodeJ = nodes.get(j);

                    Distance distance = new Distance().calculate(nodeI.position, nodeJ.position);

                    // Calculate attractive force
                    if (j > i && nodeI.edges.containsKey(j)) {
                        updateAttractiveForce(nodeI, nodeJ, distance);
                    }
                    // Calculate repulsive force
                    if (!dragging_ids.containsKey(i) && !dragging_ids.containsKey(j)) {
                        updateRepulsiveForce(nodeI, nodeJ, distance);
                    }
                }
            }
            // Update position of node
            nodeI.force.x *= Node.SPEED;
            nodeI.force.y *= Node.SPEED;
            nodeI.position.x+= nodeI.force.x;
            nodeI.position.y+= nodeI.force.y;
            nodeI.force.x = nodeI.force.y = 0;

            // A node counts as idle when it moved less than 4 px on both axes since the previous
            // pass.
            if (Math.abs(nodeI.last_position.x-nodeI.position.x) <4
                    && Math.abs(nodeI.last_position.y-nodeI.position.y) <4) {
                nodeI.is_idle = true;
            } else {
                nodeI.is_idle = false;
            }
            nodeI.last_position.x = nodeI.position.x;
            nodeI.last_position.y = nodeI.position.y;

            // Apply node bound
            applyBound(nodeI);
        }
    }

    /**
     * A null bound leaves the node free; otherwise each coordinate is clamped into the rectangle.
     */
    private void applyBound(Node node) {
        if (node.bound != null) {
            node.position.x = Math.max(node.bound.left, node.position.x);
            node.position.x = Math.min(node.bound.right, node.position.x);
            node.position.y = Math.max(node.bound.top, node.position.y);
            node.position.y = Math.min(node.bound.bottom, node.position.y);
        }
    }

    private void setBound(Node n, int x, int y, int width, int height) {
        n.bound = new Rect(x, y, x+width, y+height);
    }

    /**
     * Linear search that returns null when no node has the id.
     */
    public Node findNodeById(int id) {
        for (Node n: nodes) {
            if (n.id == id) {
                return n;
            }
        }
        return null;
    }

    public ArrayList<Node> findChildrenById(int id) {
        ArrayList<Node> children = new ArrayList<>();
        for (Node n: nodes) {
            if (n.parent_id == id) {
                children.add(n);
            }
        }

        return children;
    }

    private ArrayList<Integer> findChildrenIdsById(int id) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Node n: nodes) {
            if (n.parent_id == id) {
                ids.add(n.id);
            }
        }
        return ids;
    }

    /**
     * Reusable holder for the offset between two points; dx and dy point from the second point to
     * the first, and calculate returns this so it can be chained.
     */
    private static class Distance {
        public float d2,d;
        public int dx, dy;

        public Distance calculate(Point p1, Point p2) {
            dx = p1.x - p2.x;
            dy = p1.y - p2.y;
            d2 = dx*dx + dy*dy;
            d = (float) Math.sqrt(d2);
            return this;
        }
    }
}
