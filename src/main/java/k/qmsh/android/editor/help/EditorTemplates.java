/*
 * Holds the static text of the examples browser as eight sections. Each section has an id, a drawn
 * title and a description, plus one row in each of the three item arrays. The arrays are public
 * constants read by index, and nothing here checks their shapes. Every array must therefore be
 * edited in step with the others.
 */
package k.qmsh.android.editor.help;

/**
 * Starter scripts of the examples browser, one section per group of the Key function summary.
 * The section arrays are parallel, and the item arrays are indexed [section][item]: the menu
 * label drawn in the list, the runnable script text and a one-line description.
 */
public final class EditorTemplates {
    /**
     * Eight ids, one per section. Index i here is the same section as index i of sectionTitles and
     * sectionDescriptions, and as row i of every item array. Adding or removing a section touches
     * all six arrays at the same position.
     */
    public static final String[] sectionIds = new String[] {
            "Prim", "Bool", "Xform", "Inst", "Col", "Param", "Util", "Par"
    };
    /**
     * Drawn section rows; a '\n' gives a taller two-line row.
     */
    public static final String[] sectionTitles = new String[] {
            "Geometric\nPrimitives",
            "Boolean\nOperations",
            "Linear\nTransformations",
            "Instancing\nOperations",
            "Colourisation",
            "Parametric\nControl",
            "Utility\nTool-Box",
            "Parallel\nAssembly"
    };
    /**
     * One sentence per section, in the same order as sectionIds. The eight entries run from the
     * primitives to the parallel assembly section.
     */
    public static final String[] sectionDescriptions = new String[] {
            "Built-in 3D meshes and 2D shapes, and the generators that turn shapes into meshes.",
            "Combining entities with union (+), difference (-) and intersection (&).",
            "Moving, scaling, rotating and mirroring entities with post-fix dot-notation.",
            "Repeating an entity along a line, around a ring or over a grid.",
            "Colouring entities with RGB(A) and HSB(A) values.",
            "Parameter definitions that appear as controls in the geometry-viewer.",
            "Merging, twisting and convex hulls.",
            "A script with the parallel directive and two independent sub-elements."
    };
    /**
     * The rows hold 4, 4, 4, 3, 3, 3, 3 and 1 labels, 25 items in all. exampleScripts and
     * topicScripts repeat that exact shape. For example, label [3][1] "Ring Repeat" goes with
     * script [3][1] and with description [3][1], "Eight posts in a ring about the z axis". A label
     * added here needs its script and its description at the same [section][item] place.
     */
    public static final String[][] exampleMenuLabels = new String[][] {
            { "Sphere", "Cylinder", "Torus", "Extruded Rounded-Box" },
            { "Union", "Difference", "Intersection", "Variadic Union" },
            { "Translate and Rotate", "Scale per Axis", "Mirror Copy", "Zero to Origin" },
            { "Linear Repeat", "Ring Repeat", "Grid Repeat" },
            { "RGB", "RGBA", "HSB" },
            { "Bounded Height", "Bounded Count", "Assigned Size" },
            { "Merge", "Twist", "Convex Hull" },
            { "Two Sub-Elements" }
    };
    /**
     * Each script is complete runnable text: it starts with the same comment line, ends with a
     * newline and returns the entity to show. Scripts [5][0] and [5][1] declare bounded DBL and
     * INT parameters with three values. Script [5][2] assigns its DBL instead. The single script
     * of the last row puts the #PARALLEL; directive first, defines two QMSH blocks and returns
     * both in one brace list.
     */
    public static final String[][] exampleScripts = new String[][] {
            {
                    "// quick-mesh script\nreturn sphere(2,32,16);\n",
                    "// quick-mesh script\nreturn cylinder(0.5,2,32);\n",
                    "// quick-mesh script\nreturn torus(2,0.5,32,16);\n",
                    "// quick-mesh script\nshape = rbox(2,1,0.25,8);\nreturn extrude_z(shape,0.5);\n"
            },
            {
                    "// quick-mesh script\na = cube;\nb = sphere(1.5);\nreturn a + b;\n",
                    "// quick-mesh script\nreturn cube - sphere(1.3);\n",
                    "// quick-mesh script\nreturn cube & sphere(1.3);\n",
                    "// quick-mesh script\nreturn union(cube, sphere(1.2).tx(1), cylinder(0.3,2,24).tx(-1));\n"
            },
            {
                    "// quick-mesh script\nreturn cube.t(1,0,0).rz(45);\n",
                    "// quick-mesh script\nreturn sphere.s(2,1,0.5);\n",
                    "// quick-mesh script\na = wedge(1).tx(1);\nreturn a + a.ix();\n",
                    "// quick-mesh script\nreturn cube(2,1,1).z();\n"
            },
            {
                    "// quick-mesh script\nreturn cube(0.5).lx(5,1);\n",
                    "// quick-mesh script\nreturn cylinder(0.2,1,16).tx(2).ring_z(8);\n",
                    "// quick-mesh script\nreturn sphere(0.5).grid_xy(4,4,1,1);\n"
            },
            {
                    "// quick-mesh script\nreturn cube.rgb(0,0.5,1);\n",
                    "// quick-mesh script\nreturn sphere.rgb(1,0.5,0,0.5);\n",
                    "// quick-mesh script\nreturn torus(2,0.5,32,16).hsb(0.6,0.8,0.9);\n"
            },
            {
                    "// quick-mesh script\nDBL height(2.0, 0.5, 4.0);\nreturn cube(1,height,1);\n",
                    "// quick-mesh script\nINT count(6, 1, 12);\nreturn cube(0.5).lx(count,1);\n",
                    "// quick-mesh script\nDBL size = 1.5;\nreturn sphere(size);\n"
            },
            {
                    "// quick-mesh script\nreturn merge(cube, sphere.tx(2));\n",
                    "// quick-mesh script\nreturn cube(1,4,1).twist_y(0,0.25);\n",
                    "// quick-mesh script\nreturn merge(sphere(0.5), sphere(0.5).tx(2)).convex();\n"
            },
            {
                    "// quick-mesh script\n#PARALLEL;\nQMSH left(part_a){ return cube.tx(-1).rgb(1,0,0); };\nQMSH right(part_b){ return sphere.tx(1).rgb(0,0,1); };\nreturn { left(part_a), right(part_b) };\n"
            }
    };
    /**
     * Despite its name, this array holds the one-line descriptions, not scripts. Each sentence
     * restates the arguments of the script at the same index. For example, [0][0] describes
     * sphere(2,32,16) as diameter 2 with 32 slices and 16 stacks. [3][2] describes
     * grid_xy(4,4,1,1) as sixteen spheres in a 4 x 4 grid. If a script's arguments change, its
     * sentence here has to change with it.
     */
    public static final String[][] topicScripts = new String[][] {
            {
                    "A sphere of diameter 2 with 32 slices and 16 stacks.",
                    "A cylinder of radius 0.5 and length 2 with 32 segments.",
                    "A torus from a major and a minor radius.",
                    "A 2D rounded box extruded along z into a mesh."
            },
            {
                    "Two entities joined with the + operator.",
                    "A sphere subtracted from a cube with the - operator.",
                    "The space shared by a cube and a sphere, with the & operator.",
                    "Three entities joined by one call of union."
            },
            {
                    "A cube moved along x and rotated 45 degrees about z.",
                    "A sphere scaled by a different factor on each axis.",
                    "A wedge joined with its mirror image across x.",
                    "A box moved so that its minimum corner lies at the origin."
            },
            {
                    "Five cubes in a row along x.",
                    "Eight posts in a ring about the z axis.",
                    "Sixteen spheres in a 4 x 4 grid in the xy plane."
            },
            {
                    "A cube coloured with red, green and blue values.",
                    "A half-transparent orange sphere.",
                    "A torus coloured with hue, saturation and brightness."
            },
            {
                    "A cube whose height is a bounded DBL parameter (value, min, max).",
                    "A row of cubes whose count is a bounded INT parameter.",
                    "A sphere whose size is an assigned DBL parameter."
            },
            {
                    "Two entities merged without a boolean union.",
                    "A tall box twisted a quarter turn about y.",
                    "The convex hull of two spheres."
            },
            {
                    "Two sub-elements assembled independently and returned together."
            }
    };
}
