/*
 * Hosts a mesh viewer and a parameter panel in one layout, loads assembled meshes into the viewer,
 * and saves or restores the viewer state as tagged text. loadMesh handles one script job, and
 * loadMeshes handles several jobs side by side, each with its own surface, edge and point
 * renderers. Both attach a change listener to the scripts, so a parameter edit re-binds the
 * affected jobs on a background thread and then pushes the results to the viewer on the UI thread.
 * loadMesh clears the per-job tables (names, sources, tasks, meshes and the active-name tables),
 * loadMeshes fills them, and getSource and findMesh read them. serialize writes nested BEGIN/END
 * blocks, and restore splits them apart again by marker position.
 */
package qmsh.android.editor;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Owns the viewer, the parameter views and the per-job tables used by the multi-mesh load path.
 */
final class GeometryViewerPane extends Layouts {

    /**
     * Root container that every child view below is added to; it fills its parent and has zero
     * padding.
     */
    public FluentLayout layout;

    /**
     * Viewer that receives a single mesh through setMesh, or the per-job renderer arrays from
     * loadMeshes.
     */
    public MeshViewPanel geometryView;

    /**
     * Parameter controls; its two extra surfaces are added to the root layout separately in the
     * constructor.
     */
    public ParameterView parameterPane;

    /**
     * The same instance is handed to parameterPane as bottomParams, so the pane holds the params
     * the viewer is laid out with, and any change to them affects both.
     */
    public RelativeLayout.LayoutParams meshLayoutParams;

    public GeometryViewerPane(Context context) {
        FluentLayout root = new FluentLayout(context);
        root.setLayoutParams(newRelativeParams(MATCH_PARENT, MATCH_PARENT));
        layout = root.withPadding(0);

        // Value stored as the parameter pane's panelLeftMargin, taken from QMSHEditor.dpToPx for
        // 360.
        int panelWidth = QMSHEditor.dpToPx(360.0F);
        geometryView = new MeshViewPanel(context);
        parameterPane = new ParameterView(context);
        // Fills the parent in both directions; the four zero arguments are passed as rules to
        // newRelativeParamsWithRules.
        meshLayoutParams = newRelativeParamsWithRules(
            MATCH_PARENT,
            MATCH_PARENT,
            0, 0, 0, 0
        );
        geometryView.setLayoutParams(meshLayoutParams);
        // Links the pane to the viewer it controls and gives it the viewer's layout params and the
        // panel margin.
        parameterPane.parentView = geometryView;
        parameterPane.bottomParams = meshLayoutParams;
        parameterPane.panelLeftMargin = panelWidth;

        // Add order sets drawing order: children added later draw on top, so the parameter pane
        // and its two surfaces sit over the full-size viewer.
        layout.addView(geometryView);
        layout.addView(parameterPane);
        layout.addView(parameterPane.paramsSurface);
        layout.addView(parameterPane.multiEditSurface);
    }

    // state serialization -------------------------------------------------------------

    public final String serialize() {
        // Outer document; the mesh block is built separately and spliced in between its markers.
        StringBuilder log = new StringBuilder();
        // Every entry has the form #KEY:value;\n. restore relies on this when it cuts a value
        // between the first ':' and the first ';' of a line.
        String runtimeLine = "#LAST_ASSEMBLY_RUNTIME:" + lastAssemblyRuntime + ";\n";

        MeshViewPanel mv = geometryView;

        StringBuilder meshState = new StringBuilder();
        // loadMeshes sets the seconds value to milliseconds divided by 1000, so 1500 ms is written
        // as 1.5.
        meshState.append("#MESH_BUILD_TIME_MILLISECONDS:"    + mv.buildTimeMs        + ";\n");
        meshState.append("#MESH_BUILD_TIME_SECONDS:"         + mv.buildTimeSeconds   + ";\n");
        meshState.append("#VIEWPORT_UNIFORM_SCALE:"          + mv.mainScene.zoom     + ";\n");
        meshState.append("#VIEWPORT_EULER_X:"           + mv.mainScene.rotX      + ";\n");
        meshState.append("#VIEWPORT_EULER_Y:"           + mv.mainScene.rotY  + ";\n");
        meshState.append("#VIEWPORT_EULER_Z:"           + mv.mainScene.rotZ  + ";\n");
        // The keys use quaternion naming, and the values come from the scene's quatAngle and
        // quatAxis fields as they stand.
        meshState.append("#VIEWPORT_QUATERNION_W:"      + mv.mainScene.quatAngle + ";\n");
        meshState.append("#VIEWPORT_QUATERNION_X:"      + mv.mainScene.quatAxisX + ";\n");
        meshState.append("#VIEWPORT_QUATERNION_Y:"      + mv.mainScene.quatAxisY + ";\n");
        meshState.append("#VIEWPORT_QUATERNION_Z:"      + mv.mainScene.quatAxisZ + ";\n");
        meshState.append("#SURFACE_VISIBLE:"            + mv.surfaceVisible      + ";\n");
        meshState.append("#EDGES_VISIBLE:"              + mv.gridVisible        + ";\n");
        meshState.append("#EDGE_TOPOLOGY_TYPE_INDEX:"   + mv.tabIndex           + ";\n");
        meshState.append("#COLOUR_TYPE_INDEX:"          + mv.colourSchemeIndex   + ";\n");
        // The default scheme is written twice: once as its toString text and once as its enum
        // ordinal.
        meshState.append("#COLOUR_FUNCTION:"            + mv.defaultScheme.toString() + ";\n");
        meshState.append("#COLOUR_FUNCTION_INDEX:"      + mv.defaultScheme.ordinal() + ";\n");
        meshState.append("#MULTI_CHANNEL_COLOUR_SPACE:" + mv.useColourFlags      + ";\n");
        // smoothShading is written as 1 or 0 instead of the true/false text that string
        // concatenation gives a boolean.
        meshState.append("#SHADING_TYPE_INDEX:"         + (mv.smoothShading ? 1 : 0) + ";\n");
        meshState.append("#TRANSPARENT_MODE_ACTIVE:"    + mv.transparentMode     + ";\n");
        meshState.append("#SPECULAR_MODE_ACTIVE:"       + mv.specularMode        + ";\n");
        meshState.append("#ORBIT_TYPE_INDEX:"           + mv.orbitMode           + ";\n");
        meshState.append("#ORBIT_ABOUT_AABB_CENTER:"    + mv.orbitAboutCenter    + ";\n");
        meshState.append("#PROJECTION_TYPE_INDEX:"      + mv.projectionMode      + ";\n");
        meshState.append("#ATTRIBUTE_TRACE_VISIBLE:"    + mv.attributeTraceVisible + ";\n");
        meshState.append("#AXES_VISIBLE:"               + mv.axesVisible         + ";\n");
        meshState.append("#GRIDS_VISIBLE:"              + mv.gridLinesVisible    + ";\n");
        meshState.append("#BOUNDS_VISIBLE:"             + mv.boundsVisible       + ";\n");

        // Outer framing: the geometry viewer block holds the runtime line, then the mesh block,
        // then the parameter block. restore finds these markers by first occurrence, so the marker
        // text, including its newline, must stay in step with restore.
        log.append("#BEGIN_GEOMETRY_VIEWER;\n");
        log.append(runtimeLine);
        log.append("#BEGIN_MESH_PANE;\n");
        log.append(meshState.toString());
        log.append("#END_MESH_PANE;\n");
        log.append("#BEGIN_PARAMETER_PANE;\n");
        // The parameter pane supplies its own text. If that text held an #END_GEOMETRY_VIEWER;\n
        // line, restore would cut the outer block at that point.
        log.append(parameterPane.serialize());
        log.append("#END_PARAMETER_PANE;\n");
        log.append("#END_GEOMETRY_VIEWER;\n");

        return log.toString();
    }

    /**
     * Returns true only when the outer block is found and both the viewport block and the
     * parameter block apply. The runtime line is optional and is restored on its own before the
     * panes.
     */
    public final boolean restore(String text) {
        // Offsets are those of first occurrences. A missing marker gives -1, which fails the range
        // check below.
        int start = text.indexOf("#BEGIN_GEOMETRY_VIEWER;\n");
        int end = text.indexOf("#END_GEOMETRY_VIEWER;\n");
        int length = text.length();

        // Takes the text between the markers, skipping the 24 characters of the begin marker
        // including its newline. If either marker is missing, or the end marker does not come
        // after the begin marker, the result is null and restore returns false.
        String geometryState = (
            (start >= 0 && start <= length) &&
            (end >= 0 && end <= length) &&
            end > start
        ) ? text.substring(start + 24, end) : null;

        if (geometryState == null || geometryState.length() == 0) {
            return false;
        }

        // restore last assembly runtime
        int runtime = -1;
        // Searches only inside the outer block; the runtime line runs up to the next newline.
        start = geometryState.indexOf("#LAST_ASSEMBLY_RUNTIME:");
        end = start >= 0 ? geometryState.indexOf("\n", start) : -1;
        if (start >= 0 && end >= 0) {
            String block = geometryState.substring(start, end);
            if (block != null && block.length() > 0) {
                // Cuts between the first ':' (code point 58) and the first ';' (59) of the line.
                // For "#LAST_ASSEMBLY_RUNTIME:1532;" the colon is at index 22 and the semicolon at
                // 27, giving "1532".
                String value = block.substring(block.indexOf(58) + 1, block.indexOf(59));
                try {
                    // Parsed as an int. A value beyond the int range, or any non-numeric text,
                    // throws; the exception is swallowed and runtime stays -1.
                    runtime = Integer.parseInt(value);
                } catch (Exception ex) {
                }
                // Only a non-negative value replaces the field, so a missing or bad runtime keeps
                // the current value.
                if (runtime >= 0) {
                    lastAssemblyRuntime = runtime;
                }
            }
        }

        // split off mesh panel and parameter panel blocks
        int meshStart = geometryState.indexOf("#BEGIN_MESH_PANE;\n");
        // All four markers are looked up inside the outer block by first occurrence. Each pair is
        // checked on its own, so nothing here requires the mesh block to come before the parameter
        // block.
        int meshEnd = geometryState.indexOf("#END_MESH_PANE;\n");
        int paramStart = geometryState.indexOf("#BEGIN_PARAMETER_PANE;\n");
        int paramEnd = geometryState.indexOf("#END_PARAMETER_PANE;\n");
        int stateLength = geometryState.length();

        // Both inner blocks must be present and correctly ordered; otherwise restore returns false
        // without touching either pane, even though the runtime may already have been set above.
        if (
            (meshStart >= 0 && meshStart <= stateLength) &&
            (meshEnd >= 0 && meshEnd <= stateLength) &&
            meshEnd > meshStart &&
            (paramStart >= 0 && paramStart <= stateLength) &&
            (paramEnd >= 0 && paramEnd <= stateLength) &&
            paramEnd > paramStart
        ) {
            // 18 and 23 are the lengths of the mesh and parameter begin markers, newline included.
            String meshState = geometryState.substring(meshStart + 18, meshEnd);
            String paramState = geometryState.substring(paramStart + 23, paramEnd);
            // Short-circuit: when the viewport settings fail to apply, loadValues is never called
            // and the parameter pane keeps its current values.
            return geometryView.applyViewportSettings(meshState) && parameterPane.loadValues(paramState);
        }
        return false;
    }

    // accessors -----------------------------------------------------------------------

    int singleIndex = -1;
    /**
     * Labels of the jobs whose scripts declare at least one parameter, paired by position with
     * activeIndices, which holds each such job's slot in names and sources. singleIndex holds that
     * slot when exactly one job qualifies, and -1 otherwise.
     */
    String[] activeNames = null;
    int[] activeIndices = null;
    /**
     * Parallel per-job tables, filled by loadMeshes and nulled by loadMesh: names[i], sources[i],
     * tasks[i] and meshes[i] all describe the same job.
     */
    String[] names = null;
    ScriptJob[] sources = null;
    Script[] tasks = null;
    ShadedMesh[] meshes = null;
    /**
     * Job most recently passed to loadMesh or loadMeshes.
     */
    ScriptJob mesh;
    /**
     * Number of jobs whose flag is false. It is set from subTaskTimeoutProducing at load time and
     * from the rebuild flags on each parameter change.
     */
    int pendingCount = 0;
    /**
     * Milliseconds of the last completed assembly as measured by the load or rebuild paths;
     * serialize writes it and restore reads it back.
     */
    long lastAssemblyRuntime;

    /**
     * Returns null while no multi-job set is loaded (names is null after loadMesh) and for any
     * index outside 0..names.length-1.
     */
    public final ScriptJob getSource(int index) {
        if (names == null) {
            return null;
        }
        // With three names, index -1 or 3 gives null, and index 2 gives sources[2].
        return (index < 0) ? null : (index > names.length - 1) ? null : sources[index];
    }

    /**
     * Checked against sources rather than names. Returns the root of that job's script from
     * getRoot, or null when the index is out of range or nothing is loaded.
     */
    public final ScriptParser getModel(int index) {
        return (sources != null && index >= 0 && index < sources.length)
                ? sources[index].getRoot()
                : null;
    }

    /**
     * Reads the GLES version recorded on the viewer's GL view.
     */
    public final GlesVersion getViewport() {
        return geometryView.glView.glesVersion;
    }

    /**
     * Linear search by exact string equality (compareTo == 0). The first matching name wins, and
     * the mesh at the same index is returned. Returns null when no multi-job set is loaded or
     * nothing matches; a null name makes compareTo throw.
     */
    public final ShadedMesh findMesh(String name) {

        if (names == null) return null;

        for (int i = 0; i < names.length; ++i) {
            if (names[i].compareTo(name) == 0) {
                return meshes[i];
            }
        }
        return null;
    }

    /**
     * Switches to single-mesh mode. It installs a rebuild listener on the job's script and clears
     * every multi-job table. Then, on the UI thread, it rebuilds the parameter controls and hands
     * assembledMesh to the viewer. Because launchTime marks the start of the overall assembly,
     * lastAssemblyRuntime covers assembly plus upload. work, when given, runs last on the UI
     * thread.
     */
    public final void loadMesh(final ScriptJob mesh, final ShadedMesh assembledMesh,
                        final long launchTime, final boolean printTiming,
                        final TaskStep work) {

        this.mesh = mesh;
        final ScriptJob job = mesh;
        final Script task = mesh.getSource();
        // One-element array so the anonymous listener can flip the flag; it stops a second rebuild
        // from starting while one is still running in the background.
        final boolean[] taskRunning = { false };
        final ShadedMesh newMesh = assembledMesh;

        // Replaces any listener already on the script. A change that arrives while a rebuild is
        // running is dropped, not queued.
        task.listener = new Script.ChangeListener() {
            @Override
            public void onChange() {
                if (taskRunning[0] == false) {

                    taskRunning[0] = true;

                    // Shown before the background work starts so the user can request an abort. It
                    // is hidden again on the UI thread whether or not the rebuild was aborted.
                    parameterPane.showAbort();

                    QMSHEditor.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // Start time for this rebuild; the UI step later reports now minus tm,
                            // which covers binding plus the hop to the UI thread.
                            final long tm = System.currentTimeMillis();
                            final ShadedMesh mesh = job.bind(job.getSource());
                            // Abort state is sampled right after binding and captured for the UI
                            // runnable, so a later change to the flag does not affect this update.
                            final boolean aborted = QMSHEditor.instance.abortRequested;
                            QMSHEditor.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An aborted rebuild leaves the viewer on its previous mesh.
                                    // An out-of-memory error during upload is printed and passed
                                    // to the editor's handler instead of propagating.
                                    if (!aborted) {
                                        try {
                                            geometryView.setMesh(mesh, System.currentTimeMillis() - tm);
                                        } catch (OutOfMemoryError o) {
                                            o.printStackTrace();
                                            QMSHEditor.onOutOfMemory();
                                        }
                                    }
                                    parameterPane.hideAbort();
                                    if (!aborted) {
                                        lastAssemblyRuntime = System.currentTimeMillis() - tm;
                                        QMSHEditor.instance.refreshUi();
                                    }
                                    // The abort request is consumed here, once the aborted rebuild
                                    // has been seen, so the next change starts with the flag
                                    // cleared.
                                    if (aborted) {
                                        QMSHEditor.instance.abortRequested = false;
                                    }
                                }
                            });
                            // Cleared on the background thread as soon as the UI step is posted,
                            // not after it runs. A new change can therefore start another bind
                            // while the previous mesh is still being applied.
                            taskRunning[0] = false;
                        }
                    }, "UPDATE_MESH");
                }
            }
        };

        // Parallel caches are cleared only when a multi-job set was loaded, which is the only case
        // in which names is non-null.
        if (names != null) KERNEL.clearParallelCaches();
        // Leaving multi-job mode: every per-job table is dropped, so getSource, getModel and
        // findMesh return null, and singleIndex goes back to -1.
        names      = null;
        sources   = null;
        tasks      = null;
        meshes     = null;
        pendingCount   = 0;
        activeNames    = null;
        activeIndices = null;
        singleIndex   = -1;

        QMSHEditor.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Controls are rebuilt from the job's script; a null script leaves the pane empty.
                parameterPane.clearParameters();
                parameterPane.paramGroup = task;
                if (parameterPane.paramGroup != null) {
                    parameterPane.setParameters(task);
                }

                // The gl-inject timing covers only setMesh, while lastAssemblyRuntime below counts
                // from launchTime.
                long tm = System.currentTimeMillis();
                try {
                    // The elapsed value runs from launch to this point: a launch at 10,000 ms
                    // reached here at 10,450 ms gives 450.
                    geometryView.setMesh(newMesh, tm - launchTime);
                } catch (OutOfMemoryError o) {
                    o.printStackTrace();
                    QMSHEditor.onOutOfMemory();
                }
                if (printTiming) QMSHEditor.instance.logMessage("gl-inject : " + (System.currentTimeMillis() - tm) + " ms");

                lastAssemblyRuntime = System.currentTimeMillis() - launchTime;
                QMSHEditor.instance.refreshUi();

                // Runs after the viewer and UI are refreshed, so follow-up work sees the new mesh.
                if (work != null) {
                    work.execute();
                }
            }
        });
    }

    /**
     * Multi-job counterpart of loadMesh. names[i][0] labels job i, assembledMeshes[i] is its
     * prebuilt mesh, and subTaskTimeoutProducing seeds pendingCount. The method fills the per-job
     * tables, finds the jobs that have parameters, and builds one shared listener that re-binds
     * only flagged jobs. On the UI thread it builds a renderer set per mesh, reusing the renderers
     * of meshes already shown. The view keeps the assembledMeshes array, and later rebuilds update
     * it in place.
     */
    public final void loadMeshes(final ScriptJob mesh, String[][] names,
                          final ScriptJob[] sources, final ShadedMesh[] assembledMeshes,
                          final boolean[] subTaskTimeoutProducing, final long launchTime,
                          final boolean printTiming, final TaskStep work) {

        this.mesh = mesh;
        // Sized from names but filled up to sources.length, so both arrays must have one entry per
        // job.
        final String[] names1 = new String[names.length];
        final Script[] tasks = new Script[names.length];

        final boolean[] mainTaskRunning = { false };

        for (int i = 0; i < sources.length; ++i) {
            // Only the first string of each row is used as the job's label.
            names1[i] = names[i][0];
            tasks[i] = sources[i].getSource();
        }
        this.names = names1;
        this.sources = sources;
        this.tasks = tasks;
        meshes = assembledMeshes;
        pendingCount = 0;
        // Flags {false, true, false} give pendingCount 2.
        for (int i = 0; i < subTaskTimeoutProducing.length; ++i) {
            if (!subTaskTimeoutProducing[i]) {
                pendingCount++;
            }
        }

        // Counts the jobs whose script exists and declares at least one parameter; the count sizes
        // the two active tables.
        int mask = 0;
        for (int i = 0; i < tasks.length; ++i) {
            if (tasks[i] != null && tasks[i].declarations != null && tasks[i].declarations.length > 0) {
                mask++;
            }
        }

        activeNames = new String[mask];
        activeIndices = new int[mask];
        // ni advances only on a match, so activeIndices maps each active position to its job slot.
        // With declarations on jobs 0 and 2 of three, activeIndices is {0, 2} and activeNames is
        // {names1[0], names1[2]}.
        for (int i = 0, ni = 0; i < tasks.length; ++i) {
            if (tasks[i] != null && tasks[i].declarations != null && tasks[i].declarations.length > 0) {
                activeIndices[ni] = i;
                activeNames[ni++] = names1[i];
            }
        }

        singleIndex = -1;
        // With exactly one parameterised job, its slot goes into singleIndex and its label is
        // logged; with zero or several, singleIndex stays -1.
        if (mask == 1) {
            singleIndex = activeIndices[0];
            QMSHEditor.instance.console.logSystem("\u2192 [" + activeNames[0] + "]");
        }

        // One flag per job, handed to buildGroup together with the listener. A rebuild re-binds
        // only the jobs whose flag is true at that moment.
        final boolean[] subTaskruning = new boolean[sources.length];

        // Shared by the parameters of every job. As in loadMesh, changes that arrive while a
        // rebuild runs are dropped.
        final Script.ChangeListener paramChangeListener = new Script.ChangeListener() {
            @Override
            public void onChange() {
                if (mainTaskRunning[0] == false) {

                    mainTaskRunning[0] = true;

                    parameterPane.showAbort();

                    QMSHEditor.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            final long tm = System.currentTimeMillis();
                            // pendingCount becomes the number of jobs not flagged for rebuild:
                            // flags {true, false, false} give 2.
                            pendingCount = 0;
                            for (int i = 0; i < subTaskruning.length; ++i) {
                                if (!subTaskruning[i]) {
                                    pendingCount++;
                                }
                            }
                            // Flagged jobs are bound one after another in slot order. An abort
                            // seen after a bind stops the loop and discards that mesh, so slots
                            // already replaced keep their new meshes and later slots keep their
                            // old ones.
                            for (int i = 0; i < subTaskruning.length; ++i) {
                                if (subTaskruning[i]) {
                                    ShadedMesh mesh = sources[i].bind(sources[i].getSource());
                                    if (QMSHEditor.instance.abortRequested) {
                                        break;
                                    }
                                    // Written into the same array the view holds as surfaceMeshes,
                                    // which lets the UI step below find it by identity.
                                    assembledMeshes[i] = mesh;
                                }
                            }
                            final boolean aborted = QMSHEditor.instance.abortRequested;
                            QMSHEditor.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!aborted) {
                                        try {
                                            MeshViewPanel v = geometryView;
                                            ShadedMesh[] meshes = assembledMeshes;
                                            // Time from the start of the background rebuild to
                                            // this UI step.
                                            long t = System.currentTimeMillis() - tm;
                                            boolean[] dirty = subTaskruning;
                                            // only refresh when the view still shows this same mesh set
                                            if (
                                                    ((meshes != null) && (v.loadState == MeshViewPanel.LoadState.MULTI) && (meshes == v.surfaceMeshes))
                                            ) {
                                                // Receives the rebuild flags, whereas the initial
                                                // load passes null.
                                                v.copyMeshBuffers(dirty);
                                                v.buildTimeMs = t;
                                                double time = (double) t;
                                                // t = 1500 gives 1.5 seconds.
                                                v.buildTimeSeconds = time / 1000D;
                                                v.meshBytes = 0L;
                                                for (int i = 0; i < meshes.length; i++) {
                                                    if (meshes[i] != null) {
                                                        v.meshBytes += MeshViewPanel.meshBytes(meshes[i]);
                                                    }
                                                }
                                                double bytes = (double) v.meshBytes;
                                                // Uses 1 KB = 1024 bytes and 1 MB = 1,048,576 bytes,
                                                // so 3,145,728 bytes gives 3072 KB and 3 MB.
                                                v.meshKb = bytes / 1024D;
                                                v.meshMb = (double) v.meshBytes / 1048576D;
                                                // Totals run over all non-null meshes, not only the
                                                // rebuilt ones; null slots add nothing.
                                                v.faceIndexCount = 0;
                                                for (int i = 0; i < meshes.length; i++) {
                                                    if (meshes[i] != null) {
                                                        v.faceIndexCount += meshes[i].indices.length;
                                                    }
                                                }
                                                v.triangleCount = 0;
                                                // Example of the division: 36 indices with faceSize
                                                // 3 count as 12 triangles.
                                                for (int i = 0; i < meshes.length; i++) {
                                                    if (meshes[i] != null) {
                                                        // faceSize 0: indices[0] holds the face count
                                                        v.triangleCount += (meshes[i].faceSize == 0)
                                                                ? meshes[i].indices[0]
                                                                : meshes[i].indices.length / meshes[i].faceSize;
                                                    }
                                                }
                                                // indexCount sums the lengths of groupIds; meshes
                                                // without groupIds add 0.
                                                v.indexCount = 0;
                                                for (int i = 0; i < meshes.length; i++) {
                                                    if (meshes[i] != null) {
                                                        v.indexCount += (meshes[i].groupIds != null) ? meshes[i].groupIds.length : 0;
                                                    }
                                                }
                                                // Vertices are positions divided by components per
                                                // vertex: 24 coordinates with componentCount 3 give
                                                // 8. Integer division drops any remainder.
                                                v.vertexCount = 0;
                                                for (int i = 0; i < meshes.length; i++) {
                                                    if (meshes[i] != null) {
                                                        v.vertexCount += meshes[i].positions.length / meshes[i].componentCount;
                                                    }
                                                }
                                                // AABB merge
                                                double[] ext = v.meshExtents;
                                                // Slots 0-2 start at +infinity and 3-5 at -infinity,
                                                // so the first non-null mesh's stats always replace
                                                // them. The slot layout is min 0-2, max 3-5, centre
                                                // 6-8, size 12-14, and 9-11 stay 0 here.
                                                ext[0] = ext[1] = ext[2] = Double.POSITIVE_INFINITY;
                                                ext[3] = ext[4] = ext[5] = Double.NEGATIVE_INFINITY;
                                                ext[6] = ext[7] = ext[8] = 0.0;
                                                ext[9] = ext[10] = ext[11] = 0.0;
                                                ext[12] = ext[13] = ext[14] = 0.0;
                                                for (int i = 0; i < meshes.length; i++) {
                                                    if (meshes[i] != null) {
                                                        // Each mesh's stats must hold its minimum x, y, z at
                                                        // 0-2 and its maximum at 3-5.
                                                        double[] meshStats = meshes[i].stats;
                                                        for (int c = 0; c < 3; c++) {
                                                            if (meshStats[c] < ext[c]) {
                                                                ext[c] = meshStats[c];
                                                            }
                                                        }
                                                        for (int c = 3; c < 6; c++) {
                                                            if (meshStats[c] > ext[c]) {
                                                                ext[c] = meshStats[c];
                                                            }
                                                        }
                                                    }
                                                }
                                                // Centre per axis is the midpoint: min -1 and max 3
                                                // give 1.
                                                for (int c = 0; c < 3; c++) {
                                                    ext[c + 6] = (double) (ext[c] + (ext[c + 3] - ext[c]) * 0.5D);
                                                }
                                                // Size per axis is max minus min, 4 in the same
                                                // example. If every slot is null, min and max stay
                                                // infinite, and centre and size come out non-finite.
                                                for (int c = 0; c < 3; c++) {
                                                    ext[c + 12] = ext[c + 3] - ext[c];
                                                }
                                                // With dimensionCount 3, which the initial load
                                                // sets, 4*dim is 12 and 2*dim is 6. Scale therefore
                                                // reads the size slots and translation the centre
                                                // slots, matching the initial load.
                                                int dim = v.dimensionCount;
                                                // Scale is the size plus 0.5% plus 0.001: size 4
                                                // gives 4.021, and an axis of size 0 still gets
                                                // 0.001.
                                                v.attributeRenderer.scaleX = v.boundsRenderer.scaleX = ext[4 * dim] * 1.005D + 0.001D;
                                                v.attributeRenderer.scaleY = v.boundsRenderer.scaleY = ext[4 * dim + 1] * 1.005D + 0.001D;
                                                v.attributeRenderer.scaleZ = v.boundsRenderer.scaleZ = ext[4 * dim + 2] * 1.005D + 0.001D;
                                                v.attributeRenderer.translateX = v.boundsRenderer.translateX = ext[dim * 2];
                                                v.attributeRenderer.translateY = v.boundsRenderer.translateY = ext[dim * 2 + 1];
                                                v.attributeRenderer.translateZ = v.boundsRenderer.translateZ = ext[dim * 2 + 2];
                                                // Local aliases for the view's per-job renderer
                                                // arrays. The loop updates renderers in place, and
                                                // only for meshes that were rebuilt.
                                                Mesh[] surfaces = v.surfaceRenderers;
                                                Mesh[] edges = v.edgeRenderers;
                                                Mesh[] samples = v.pointRenderers;
                                                boolean[] surfEdge = v.surfaceFlags;
                                                for (int i = 0; i < meshes.length; i++) {
                                                    if (meshes[i] != null && dirty[i]) {
                                                        // Meshes with groupIds get a surface: segmented when
                                                        // flags > 0, plain triangles otherwise.
                                                        if (meshes[i].groupIds != null) {
                                                            if (meshes[i].flags > 0) {
                                                                surfaces[i].setSegmentedMesh(
                                                                        meshes[i].positions,
                                                                        meshes[i].colors,
                                                                        meshes[i].texCoords,
                                                                        meshes[i].flags,
                                                                        meshes[i].uvIndices,
                                                                        meshes[i].sortedIndices,
                                                                        meshes[i].mask
                                                                );
                                                            } else {
                                                                surfaces[i].loadTriangles(
                                                                        meshes[i].positions,
                                                                        meshes[i].groupIds,
                                                                        meshes[i].colors,
                                                                        meshes[i].texCoords
                                                                );
                                                            }
                                                            // The slot's existing wire mesh is reused and
                                                            // repointed at the new mesh's arrays by reference,
                                                            // so no data is copied. Its normals come from
                                                            // texCoords and its indices from groupIds, read as
                                                            // triangles.
                                                            ShadedMesh wire = v.edgeMeshes[i];
                                                            ShadedMesh src = meshes[i];
                                                            wire.positions = src.positions;
                                                            wire.normals = src.texCoords;
                                                            wire.colors = src.colors;
                                                            wire.indices = src.groupIds;
                                                            wire.faceSize = 3;
                                                            wire.componentCount = src.componentCount;
                                                        }
                                                        // sampleCount > 0 gives the job an edge renderer;
                                                        // the slot's surface flag records this for the
                                                        // visibility rule further down.
                                                        if (meshes[i].sampleCount > 0) {
                                                            edges[i].setSegmentedTriangles(
                                                                    meshes[i].positions,
                                                                    meshes[i].colors,
                                                                    meshes[i].sampleCount,
                                                                    meshes[i].lineIds,
                                                                    meshes[i].floatColors
                                                            );
                                                            surfEdge[i] = true;
                                                        } else {
                                                            surfEdge[i] = false;
                                                        }
                                                        // Point renderers with flags > 0 use the int index
                                                        // path: setLods when version, primitiveKind or
                                                        // groupCount is positive, and setLodVariants
                                                        // otherwise, with null index arrays first replaced
                                                        // by empty ones.
                                                        if (meshes[i].flags > 0) {
                                                            int[] edgeIdx = meshes[i].edgeIds;
                                                            int[] selIdx = meshes[i].selectionIds;
                                                            int[] sideIdx = meshes[i].lineIndices;
                                                            if (edgeIdx == null) edgeIdx = new int[0];
                                                            if (selIdx == null) selIdx = new int[0];
                                                            if (sideIdx == null) sideIdx = new int[0];
                                                            if (meshes[i].version > 0 || meshes[i].primitiveKind > 0 || meshes[i].groupCount > 0) {
                                                                samples[i].setLods(
                                                                        meshes[i].positions,
                                                                        meshes[i].version,
                                                                        meshes[i].tags,
                                                                        meshes[i].vertexOrder,
                                                                        meshes[i].edgeFlags,
                                                                        meshes[i].primitiveKind,
                                                                        meshes[i].sideIndices,
                                                                        meshes[i].faceIds,
                                                                        meshes[i].faceFlags,
                                                                        meshes[i].groupCount,
                                                                        meshes[i].pickIndices,
                                                                        meshes[i].sortIndices,
                                                                        meshes[i].jointFlags,
                                                                        v.tabIndex
                                                                );
                                                            } else {
                                                                samples[i].setLodVariants(
                                                                        meshes[i].positions,
                                                                        edgeIdx,
                                                                        selIdx,
                                                                        sideIdx,
                                                                        v.tabIndex
                                                                );
                                                            }
                                                        } else {
                                                            // Without flags, the short index arrays are used,
                                                            // with null ones replaced by empty arrays. Positions
                                                            // are narrowed from double to float element by
                                                            // element, which loses precision.
                                                            short[] sideIdx = meshes[i].shortMaskA;
                                                            short[] sourcePoint = meshes[i].shortMaskB;
                                                            short[] tangent = meshes[i].shortMaskC;
                                                            if (sideIdx == null) sideIdx = new short[0];
                                                            if (sourcePoint == null) sourcePoint = new short[0];
                                                            if (tangent == null) tangent = new short[0];
                                                            float[] posF = new float[meshes[i].positions.length];
                                                            for (int j = 0; j < meshes[i].positions.length; j++) {
                                                                posF[j] = (float) meshes[i].positions[j];
                                                            }
                                                            samples[i].setLodVariantBuffers(
                                                                    posF, sideIdx, sourcePoint, tangent, v.tabIndex
                                                            );
                                                        }
                                                    }
                                                }
                                                // GL memory is estimated from surface renderers
                                                // only, over every non-null slot.
                                                v.glBytes = 0L;
                                                for (int i = 0; i < meshes.length; i++) {
                                                    if (meshes[i] != null) {
                                                        v.glBytes += MeshViewPanel.rendererBytes(surfaces[i]);
                                                    }
                                                }
                                                double gb = (double) v.glBytes;
                                                // 2048 bytes gives 2.0 KB.
                                                v.glKb = gb / 1024D;
                                                // Re-applies the current colour choice to the
                                                // updated renderers. Index 0 acts only in
                                                // transparent mode, 1 and 2 use the fixed dark and
                                                // light schemes, 3 uses the stored default, and any
                                                // other index does nothing.
                                                switch (v.colourSchemeIndex) {
                                                    case 0:
                                                        if (v.transparentMode) {
                                                            v.applyColourScheme(MeshViewPanel.ColourScheme.RGBA);
                                                        }
                                                        break;
                                                    case 1:
                                                        v.applyColourScheme(MeshViewPanel.ColourScheme.DARK);
                                                        break;
                                                    case 2:
                                                        v.applyColourScheme(MeshViewPanel.ColourScheme.LIGHT);
                                                        break;
                                                    case 3:
                                                        v.applyColourScheme(v.defaultScheme);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Called with its current value and false, and only
                                                // when orbiting about the centre is on, after the
                                                // extents have changed.
                                                if (v.orbitAboutCenter) {
                                                    v.setOrbitAboutCenter(v.orbitAboutCenter, false);
                                                }
                                                // The parent surface and edge renderers are always
                                                // made visible here; per-job visibility is set just
                                                // below.
                                                v.surfaceRenderer.visible = v.edgeRenderer.visible = true;
                                                for (int i = 0; i < meshes.length; i++) {
                                                    if (meshes[i] != null) {
                                                        // At most one of surface and edges shows per job.
                                                        // When surfaces are visible, smooth shading shows
                                                        // the surface; otherwise the edge renderer wins
                                                        // whenever the job has one. Example: surfaceVisible
                                                        // true, smoothShading false and surfEdge true show
                                                        // the edges only.
                                                        surfaces[i].visible = (v.surfaceVisible && v.smoothShading) || (v.surfaceVisible && !surfEdge[i]);
                                                        edges[i].visible = v.surfaceVisible && surfEdge[i] && !v.smoothShading;
                                                    }
                                                }
                                                // resetMesh runs for every slot, including null
                                                // slots and jobs that were not rebuilt.
                                                for (int i = 0; i < meshes.length; i++) {
                                                    MeshViewPanel.resetMesh(meshes[i]);
                                                }
                                                // The redraw and info refresh are requested only
                                                // after all renderer data is in place.
                                                v.glView.requestRender();
                                                v.refreshInfo();
                                            }
                                        } catch (OutOfMemoryError o) {
                                            o.printStackTrace();
                                            QMSHEditor.onOutOfMemory();
                                        }
                                    }
                                    // Hidden even after an abort, or when the identity check
                                    // skipped the refresh.
                                    parameterPane.hideAbort();
                                    if (!aborted) {
                                        lastAssemblyRuntime = System.currentTimeMillis() - tm;
                                        QMSHEditor.instance.refreshUi();
                                    }
                                    if (aborted) {
                                        QMSHEditor.instance.abortRequested = false;
                                    }
                                }
                            });
                            // Cleared once the UI step is posted, as in loadMesh, so another
                            // rebuild may start before this one is applied.
                            mainTaskRunning[0] = false;
                        }
                    }, "UPDATE_PARALLEL_MESH");
                }
            }
        };

        // Initial load on the UI thread: the parameter group first, then the renderers, then
        // timing and work.
        QMSHEditor.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                parameterPane.clearParameters();
                // Builds one group over all jobs, wired to the shared listener and flag array; a
                // null group leaves the pane empty.
                parameterPane.paramGroup = ParameterView.buildGroup(names1, tasks, paramChangeListener, subTaskruning);
                if (parameterPane.paramGroup != null) {
                    parameterPane.setParameters(parameterPane.paramGroup);
                }

                long tm = System.currentTimeMillis();
                try {
                    MeshViewPanel v = geometryView;
                    ShadedMesh[] meshes = assembledMeshes;
                    long elapsed = tm - launchTime;
                    // A null meshes array skips all viewer work but still updates the timing,
                    // refreshes the UI and runs work.
                    if (meshes != null) {
                        // When coming from single-mesh mode, the single mesh and its colour
                        // buffers are dropped.
                        if (v.loadState == MeshViewPanel.LoadState.SINGLE) {
                            v.currentMesh = null;
                            v.wireframeMesh = null;
                            v.baseColours = null;
                            v.renderColours = null;
                        }
                        // Fresh per-slot arrays. Slots that match a mesh already shown are filled
                        // from the old arrays; all others get new renderers further down.
                        boolean[] reuse = new boolean[meshes.length];
                        Mesh[] surfaces = new Mesh[meshes.length];
                        Mesh[] edges = new Mesh[meshes.length];
                        Mesh[] samples = new Mesh[meshes.length];
                        boolean[] surfEdge = new boolean[meshes.length];
                        ShadedMesh[] edgeMeshes = new ShadedMesh[meshes.length];
                        // keep renderers of meshes that are already loaded
                        if (v.loadState == MeshViewPanel.LoadState.MULTI) {
                            // Matches by object identity against the previous surfaceMeshes,
                            // checking every old slot for each new one. A mesh kept from the last
                            // load keeps its renderers even if its slot number changed, and its
                            // saved colour buffer is copied back into its colors array.
                            for (int i = 0; i < meshes.length; i++) {
                                reuse[i] = false;
                                for (int j = 0; j < v.surfaceMeshes.length; j++) {
                                    if (meshes[i] == v.surfaceMeshes[j]) {
                                        reuse[i] = true;
                                        edgeMeshes[i] = v.edgeMeshes[j];
                                        surfaces[i] = v.surfaceRenderers[j];
                                        edges[i] = v.edgeRenderers[j];
                                        samples[i] = v.pointRenderers[j];
                                        surfEdge[i] = v.surfaceFlags[j];
                                        System.arraycopy(v.surfaceBuffers[j], 0, meshes[i].colors, 0, meshes[i].colors.length);
                                        break;
                                    }
                                }
                            }
                        }
                        // The view now points at the new arrays. meshExtents is replaced below
                        // with a fresh array, whereas the rebuild path reuses the existing one.
                        v.loadState = MeshViewPanel.LoadState.MULTI;
                        v.surfaceMeshes = meshes;
                        v.edgeMeshes = edgeMeshes;
                        // Passes null here, while the rebuild path passes the per-job flags.
                        v.copyMeshBuffers(null);
                        // elapsed runs from launch to this UI step: a launch at 10,000 ms and tm
                        // of 12,500 give 2500 ms and 2.5 s.
                        v.buildTimeMs = elapsed;
                        double time = (double) elapsed;
                        v.buildTimeSeconds = time / 1000D;
                        v.meshBytes = 0L;
                        for (int i = 0; i < meshes.length; i++) {
                            if (meshes[i] != null) {
                                v.meshBytes += MeshViewPanel.meshBytes(meshes[i]);
                            }
                        }
                        double bytes = (double) v.meshBytes;
                        v.meshKb = bytes / 1024D;
                        v.meshMb = (double) v.meshBytes / 1048576D;
                        v.faceIndexCount = 0;
                        for (int i = 0; i < meshes.length; i++) {
                            if (meshes[i] != null) {
                                v.faceIndexCount += meshes[i].indices.length;
                            }
                        }
                        v.triangleCount = 0;
                        for (int i = 0; i < meshes.length; i++) {
                            if (meshes[i] != null) {
                                // faceSize 0: indices[0] holds the face count
                                v.triangleCount += (meshes[i].faceSize == 0)
                                        ? meshes[i].indices[0]
                                        : meshes[i].indices.length / meshes[i].faceSize;
                            }
                        }
                        v.indexCount = 0;
                        for (int i = 0; i < meshes.length; i++) {
                            if (meshes[i] != null) {
                                v.indexCount += (meshes[i].groupIds != null) ? meshes[i].groupIds.length : 0;
                            }
                        }
                        v.vertexCount = 0;
                        for (int i = 0; i < meshes.length; i++) {
                            if (meshes[i] != null) {
                                v.vertexCount += meshes[i].positions.length / meshes[i].componentCount;
                            }
                        }
                        // New 15-slot array; slots 9-11 keep Java's default 0.0, and 6-8 and 12-14
                        // are filled below.
                        v.meshExtents = new double[15];
                        double[] ext = v.meshExtents;
                        ext[0] = ext[1] = ext[2] = Double.POSITIVE_INFINITY;
                        ext[3] = ext[4] = ext[5] = Double.NEGATIVE_INFINITY;
                        for (int i = 0; i < meshes.length; i++) {
                            if (meshes[i] != null) {
                                double[] meshStats = meshes[i].stats;
                                for (int c = 0; c < 3; c++) {
                                    if (meshStats[c] < ext[c]) {
                                        ext[c] = meshStats[c];
                                    }
                                }
                                for (int c = 3; c < 6; c++) {
                                    if (meshStats[c] > ext[c]) {
                                        ext[c] = meshStats[c];
                                    }
                                }
                            }
                        }
                        for (int c = 0; c < 3; c++) {
                            ext[c + 6] = (double) (ext[c] + (ext[c + 3] - ext[c]) * 0.5D);
                        }
                        for (int c = 0; c < 3; c++) {
                            ext[c + 12] = ext[c + 3] - ext[c];
                        }
                        // Set to 3 so the rebuild path's 4*dim and 2*dim offsets land on the size
                        // and centre slots.
                        v.dimensionCount = 3;
                        v.attributeRenderer.scaleX = v.boundsRenderer.scaleX = v.meshExtents[12] * 1.005D + 0.001D;
                        v.attributeRenderer.scaleY = v.boundsRenderer.scaleY = v.meshExtents[13] * 1.005D + 0.001D;
                        v.attributeRenderer.scaleZ = v.boundsRenderer.scaleZ = v.meshExtents[14] * 1.005D + 0.001D;
                        v.attributeRenderer.translateX = v.boundsRenderer.translateX = v.meshExtents[6];
                        v.attributeRenderer.translateY = v.boundsRenderer.translateY = v.meshExtents[7];
                        v.attributeRenderer.translateZ = v.boundsRenderer.translateZ = v.meshExtents[8];
                        // The arrays are handed to the view before they are filled. The loop below
                        // writes into these same arrays, so the view sees the new renderers.
                        v.surfaceRenderers = surfaces;
                        v.edgeRenderers = edges;
                        v.pointRenderers = samples;
                        v.surfaceFlags = surfEdge;
                        // Only unmatched slots get new renderers: one surface, one edge and one
                        // empty wireline each, created even for null meshes. Matched slots keep
                        // their renderers and are not reloaded.
                        for (int i = 0; i < meshes.length; i++) {
                            if (!reuse[i]) {
                                surfaces[i] = Mesh.createTriangles();
                                edges[i] = Mesh.createTriangles();
                                samples[i] = Mesh.createEmptyWireline();
                                if (meshes[i] != null) {
                                    if (meshes[i].groupIds != null) {
                                        if (meshes[i].flags > 0) {
                                            surfaces[i].setSegmentedMesh(
                                                    meshes[i].positions,
                                                    meshes[i].colors,
                                                    meshes[i].texCoords,
                                                    meshes[i].flags,
                                                    meshes[i].uvIndices,
                                                    meshes[i].sortedIndices,
                                                    meshes[i].mask
                                            );
                                        } else {
                                            surfaces[i].loadTriangles(
                                                    meshes[i].positions,
                                                    meshes[i].groupIds,
                                                    meshes[i].colors,
                                                    meshes[i].texCoords
                                            );
                                        }
                                        // The new wire mesh shares the source mesh's arrays by
                                        // reference. It is stored in the view's edgeMeshes, which
                                        // is the same array assigned above.
                                        ShadedMesh wire = new ShadedMesh();
                                        v.edgeMeshes[i] = wire;
                                        ShadedMesh src = meshes[i];
                                        wire.positions = src.positions;
                                        wire.normals = src.texCoords;
                                        wire.colors = src.colors;
                                        wire.indices = src.groupIds;
                                        wire.faceSize = 3;
                                        wire.componentCount = src.componentCount;
                                    }
                                    if (meshes[i].sampleCount > 0) {
                                        edges[i].setSegmentedTriangles(
                                                meshes[i].positions,
                                                meshes[i].colors,
                                                meshes[i].sampleCount,
                                                meshes[i].lineIds,
                                                meshes[i].floatColors
                                        );
                                        surfEdge[i] = true;
                                    } else {
                                        surfEdge[i] = false;
                                    }
                                    if (meshes[i].flags > 0) {
                                        int[] edgeIdx = meshes[i].edgeIds;
                                        int[] selIdx = meshes[i].selectionIds;
                                        int[] sideIdx = meshes[i].lineIndices;
                                        if (edgeIdx == null) edgeIdx = new int[0];
                                        if (selIdx == null) selIdx = new int[0];
                                        if (sideIdx == null) sideIdx = new int[0];
                                        if (meshes[i].version > 0 || meshes[i].primitiveKind > 0 || meshes[i].groupCount > 0) {
                                            samples[i].setLods(
                                                    meshes[i].positions,
                                                    meshes[i].version,
                                                    meshes[i].tags,
                                                    meshes[i].vertexOrder,
                                                    meshes[i].edgeFlags,
                                                    meshes[i].primitiveKind,
                                                    meshes[i].sideIndices,
                                                    meshes[i].faceIds,
                                                    meshes[i].faceFlags,
                                                    meshes[i].groupCount,
                                                    meshes[i].pickIndices,
                                                    meshes[i].sortIndices,
                                                    meshes[i].jointFlags,
                                                    v.tabIndex
                                            );
                                        } else {
                                            samples[i].setLodVariants(
                                                    meshes[i].positions,
                                                    edgeIdx,
                                                    selIdx,
                                                    sideIdx,
                                                    v.tabIndex
                                            );
                                        }
                                    } else {
                                        short[] sideIdx = meshes[i].shortMaskA;
                                        short[] sourcePoint = meshes[i].shortMaskB;
                                        short[] tangent = meshes[i].shortMaskC;
                                        if (sideIdx == null) sideIdx = new short[0];
                                        if (sourcePoint == null) sourcePoint = new short[0];
                                        if (tangent == null) tangent = new short[0];
                                        // Narrowed copy of the positions for the float buffer
                                        // path.
                                        float[] posF = new float[meshes[i].positions.length];
                                        for (int j = 0; j < meshes[i].positions.length; j++) {
                                            posF[j] = (float) meshes[i].positions[j];
                                        }
                                        samples[i].setLodVariantBuffers(
                                                posF, sideIdx, sourcePoint, tangent, v.tabIndex
                                        );
                                    }
                                }
                            }
                        }
                        // Parent renderers are emptied and given the per-job arrays as children,
                        // so their own data no longer holds any single-mesh geometry.
                        v.surfaceRenderer.loadTriangles(new double[0], new int[0], new double[0], new double[0]);
                        v.edgeRenderer.loadTriangles(new double[0], new int[0], new double[0], new double[0]);
                        v.gridRenderer.setLodVariants(new double[0], new int[0], new int[0], new int[0], 0);
                        v.surfaceRenderer.children = surfaces;
                        v.edgeRenderer.children = edges;
                        v.gridRenderer.children = samples;
                        // Same memory estimate as the rebuild path: surface renderers only.
                        v.glBytes = 0L;
                        for (int i = 0; i < meshes.length; i++) {
                            if (meshes[i] != null) {
                                v.glBytes += MeshViewPanel.rendererBytes(surfaces[i]);
                            }
                        }
                        double gb = (double) v.glBytes;
                        v.glKb = gb / 1024D;
                        switch (v.colourSchemeIndex) {
                            case 0:
                                if (v.transparentMode) {
                                    v.applyColourScheme(MeshViewPanel.ColourScheme.RGBA);
                                }
                                break;
                            case 1:
                                v.applyColourScheme(MeshViewPanel.ColourScheme.DARK);
                                break;
                            case 2:
                                v.applyColourScheme(MeshViewPanel.ColourScheme.LIGHT);
                                break;
                            case 3:
                                v.applyColourScheme(v.defaultScheme);
                                break;
                            default:
                                break;
                        }
                        if (v.orbitAboutCenter) {
                            v.setOrbitAboutCenter(v.orbitAboutCenter, false);
                        }
                        v.surfaceRenderer.visible = v.edgeRenderer.visible = true;
                        for (int i = 0; i < meshes.length; i++) {
                            if (meshes[i] != null) {
                                surfaces[i].visible = (v.surfaceVisible && v.smoothShading) || (v.surfaceVisible && !surfEdge[i]);
                                edges[i].visible = v.surfaceVisible && surfEdge[i] && !v.smoothShading;
                            }
                        }
                        for (int i = 0; i < meshes.length; i++) {
                            MeshViewPanel.resetMesh(meshes[i]);
                        }
                        v.glView.requestRender();
                        v.refreshInfo();
                    }
                } catch (OutOfMemoryError o) {
                    o.printStackTrace();
                    QMSHEditor.onOutOfMemory();
                }
                // Time spent in the viewer upload above, logged only when printTiming is set.
                long renderTm = System.currentTimeMillis() - tm;
                if (printTiming) QMSHEditor.instance.logMessage("gl-inject : " + renderTm + " ms");

                // Counts from launchTime, so it spans the assembly before this call plus the
                // upload.
                lastAssemblyRuntime = System.currentTimeMillis() - launchTime;
                QMSHEditor.instance.refreshUi();

                // Runs last on the UI thread, after the view and UI have been refreshed.
                if (work != null) {
                    work.execute();
                }
            }
        });
    }
}
