/*
 * Runs QMSH scripts through a native kernel by way of files and decodes the binary meshes it
 * writes back. Script text is written into the work directory, the native parser rewrites that
 * same file with parsed text, and a ScriptParser is built from it. A ScriptJob then checks the
 * parameters and builds a directive/parameter/logic input on each bind, and the native assembler
 * overwrites that file with a mesh that MeshFileReader decodes. Parallel runs use files suffixed
 * _0, _1 and so on under workDir/parallel and hand them to up to four services, tracked by
 * counters shared under the KERNEL.class lock. createKernel must run before any parse or assemble,
 * and abort() sets a flag that the next check consumes.
 */
package qmsh.android.editor;

import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

public final class KERNEL {
	/**
	 * Callback shape that receives the new ExecuteMode.
	 */
	public static interface ModeListener {
		
		void onExecuteModeChanged(ExecuteMode mode);
		
	}
	
	public static enum ValueType {INT, DBL, LNG, BLN, CHR, STR, MSH, SHP, ARY, ENM, UNDEFINED}
	/**
	 * valueTypes and valueTypeNames are parallel: index i of the names holds the spelling of
	 * valueTypes[i]. Both list all 11 constants in declaration order.
	 */
	public static final ValueType[] valueTypes;
	public static final String[] valueTypeNames;
	static {
		valueTypes = new ValueType[] {ValueType.INT, ValueType.DBL, ValueType.LNG, ValueType.BLN, ValueType.CHR, ValueType.STR, ValueType.MSH, ValueType.SHP, ValueType.ARY, ValueType.ENM, ValueType.UNDEFINED};
		valueTypeNames = new String[] {"INT", "DBL", "LNG", "BLN", "CHR", "STR", "MSH", "SHP", "ARY", "ENM", "UNDEFINED"};
	}
	/**
	 * Lowercased with Locale.ROOT, the constant name becomes the #execute_mode directive value, so
	 * BASIC_CSG_MESH is written as basic_csg_mesh.
	 */
	public static enum ExecuteMode {
		PURE_UNION_MESH(),
		BASIC_CSG_MESH(),
		OPTIMAL_CSG_MESH();
	}
	/**
	 * Read each time an input file is built, so a change affects only assemblies started
	 * afterwards.
	 */
	private static ExecuteMode executeMode = ExecuteMode.PURE_UNION_MESH;
	/**
	 * Written as the #acceleration directive. Nothing in this class assigns it, so every input
	 * built here says false.
	 */
	private static boolean acceleration = false;
	public static final ExecuteMode getExecuteMode() {return executeMode;}
	public static void setExecuteMode(ExecuteMode mode) {executeMode = mode;}
	
	
	/**
	 * Assembles raw source with no directives or parameters and never logs the kernel text. It
	 * returns null when the directory is missing or not readable and writable, when an abort was
	 * flagged, or when any Exception or Error is thrown, including calls made before createKernel.
	 */
	private static final ShadedMesh assembleSource(String source, File dir) {
		if (dir != null && dir.exists() && dir.canRead() && dir.canWrite()) {
			try {
				boolean utilityMode = QMSHEditor.instance.utilityMode;
				// Input and output use the same path, so the native assembler replaces the script
				// text with the mesh. The text starts with the characters 1; whose bytes never
				// read as the integer 1, so readMesh's title check rejects a file that was not
				// rewritten.
				File ifile = new File(dir, utilityMode ? "qmsh_utility_assemble" : "qmsh_editor_assemble");
				File ofile = new File(dir, utilityMode ? "qmsh_utility_assemble" : "qmsh_editor_assemble");
				String iopath = ifile.getAbsolutePath();
				String opath = ofile.getAbsolutePath();
				// Every kernel input is wrapped the same way: a leading 1; line, then the body
				// inside braces closed by };.
				String idata = "1;\n\n{\n"+source+"};\n";
				MeshFileReader.writeText(idata, ifile);
				String result = kernel.QMSHKernelAssemble(iopath, opath, false, EditorState.isSnapEnabled());
				// abort() sets this flag while the native call runs. It is cleared here so the
				// next assembly starts fresh, and the output file is not read.
				if (abortRequested) {
					abortRequested = false;
					return null;
				} else {
					ShadedMesh m = MeshFileReader.readMesh(ofile);
					return m;
				}
			} catch (Error e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	public static final ShadedMesh assemble(Script source, String procedure, File dir, boolean display, boolean output) {
		return assembleIndexed(source, procedure, dir, display, output, -1);
	}
	
	/**
	 * sid >= 0 adds a suffix, so sid 3 uses qmsh_editor_assemble_3 (or the utility name). -1 uses
	 * the plain name that assembleDefault and loadAssembledCache share. display turns on console
	 * logging of the kernel text, and display && output is what reaches the native side.
	 */
	public static final ShadedMesh assembleIndexed(Script source, String procedure, File dir, boolean display, boolean output, int sid) {
		if (dir != null && dir.exists() && dir.canRead() && dir.canWrite()) {
			try {
				boolean utilityMode = QMSHEditor.instance.utilityMode;
				File ifile = new File(dir, utilityMode ? "qmsh_utility_assemble"+((sid >= 0)?("_"+sid):"") : "qmsh_editor_assemble"+((sid >= 0)?("_"+sid):""));
				File ofile = new File(dir, utilityMode ? "qmsh_utility_assemble"+((sid >= 0)?("_"+sid):"") : "qmsh_editor_assemble"+((sid >= 0)?("_"+sid):""));
				String iopath = ifile.getAbsolutePath();
				String opath = ofile.getAbsolutePath();
				StringBuilder builder = new StringBuilder();
				// Input order is directives, then parameters, then logic. The parameters header is
				// written only when there is at least one declaration.
				builder.append("// directives\n");
				builder.append("#execute_mode:").append(executeMode.toString().toLowerCase(Locale.ROOT)).append(";\n");
				// If getMaxTextureSize returns 64, this line reads #memory_limit:64mb;.
				builder.append("#memory_limit:").append(EditorState.getMaxTextureSize()).append("mb;\n");
				builder.append("#acceleration:").append(acceleration?"true":"false").append(";\n");
				Declaration[] dcls = source.declarations;
				if (dcls != null && dcls.length > 0) {
					builder.append("// parameters\n");
					for (int i = 0; i < dcls.length; i ++) builder.append(dcls[i].toDeclaration()).append("\n");
				}
				builder.append("// logic\n").append(procedure);
				String idata = "1;\n\n{\n"+builder.toString()+"};\n";
				MeshFileReader.writeText(idata, ifile);
				// The returned text is used only for the console, and only when display is true.
				final String result = kernel.QMSHKernelAssemble(iopath, opath, (display && output), EditorState.isSnapEnabled());
				if (abortRequested) {
					abortRequested = false;
					return null;
				} else {
					final ShadedMesh m = MeshFileReader.readMesh(ofile);
					// The console is a view, so logging is posted to the UI thread rather than run
					// on the kernel's thread.
					if (display) {
						QMSHEditor.instance.runOnUiThread(new Runnable() {
							public final void run() {QMSHEditor.instance.console.logKernel(result);}
						});
					}
					return m;
				}
			} catch (Error e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Parses into the plain, unsuffixed parse file. The clearing is posted before
	 * parseScriptInFile posts its own log, so on the UI queue the channels empty before the new
	 * output appears.
	 */
	public static final ScriptParser parseScript(String script) {
		QMSHEditor.instance.runOnUiThread(new Runnable() {
			public final void run() {
				QMSHEditor.instance.console.clearChannel(ConsoleView.CHANNEL_SCRIPT);
				QMSHEditor.instance.console.clearChannel(ConsoleView.CHANNEL_KERNEL);
				QMSHEditor.instance.console.clearChannel(ConsoleView.CHANNEL_ERRORS);
			}
		});
		File dir = QMSHEditor.instance.workDir;
		return parseScriptInFile(script, dir, -1);
	}

	/**
	 * Each entry is a label at [0] and source text at [1]; only [1] is parsed here, with entry i
	 * going to file suffix _i. If the parallel directory cannot be made, mkdir just returns false,
	 * and every entry comes back null.
	 */
	public static final ScriptParser[] parseParallel(final String[][] scripts) {
		QMSHEditor.instance.runOnUiThread(new Runnable() {
			public final void run() {
				QMSHEditor.instance.console.clearChannel(ConsoleView.CHANNEL_SCRIPT);
				QMSHEditor.instance.console.clearChannel(ConsoleView.CHANNEL_KERNEL);
				QMSHEditor.instance.console.clearChannel(ConsoleView.CHANNEL_ERRORS);
			}
		});
		File dir = new File(QMSHEditor.instance.workDir, "parallel/");
		if (!dir.exists()) {
			try {
				dir.mkdir();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		int size = scripts.length;
		ScriptParser[] esos = new ScriptParser[size];
		for (int i = 0; i < size; i++) {
			ScriptParser eso = parseScriptInFile(scripts[i][1], dir, i);
			esos[i] = eso;
		}
		return esos;
	}
	
	/**
	 * Writes the script, runs the native parser, and builds a ScriptParser from the text written
	 * back to the same path. id follows the same suffix rule as assembleIndexed. Returns null if
	 * the directory is unusable or on any failure.
	 */
	private static ScriptParser parseScriptInFile(String script, File dir, int id) {
		// Same directory rule as the assemble methods; null also covers any Exception or Error
		// thrown by the write, the native parse or ScriptParser.
		if (dir != null && dir.exists() && dir.canRead() && dir.canWrite()) {
			try {
				boolean utilityMode = QMSHEditor.instance.utilityMode;
				// Input and output share one path: the native parser overwrites the script with
				// its parsed form, which is then read back.
				File ifile = new File(dir, utilityMode ? "qmsh_utility_parse"+((id >= 0)?("_"+id):"") : "qmsh_editor_parse"+((id >= 0)?("_"+id):""));
				File ofile = new File(dir, utilityMode ? "qmsh_utility_parse"+((id >= 0)?("_"+id):"") : "qmsh_editor_parse"+((id >= 0)?("_"+id):""));
				String iopath = ifile.getAbsolutePath();
				String opath = ofile.getAbsolutePath();
				String idata = script;
				MeshFileReader.writeText(idata, ifile);
				// The String the parser returns is not used; the parsed result comes from the
				// file.
				kernel.QMSHKernelParse(iopath, opath);
				String result = MeshFileReader.readText(ofile);
				final ScriptParser eso = new ScriptParser(result);
				// eso.toString() is what the kernel channel shows for a parse.
				QMSHEditor.instance.runOnUiThread(new Runnable() {
					public final void run() {QMSHEditor.instance.console.logKernel(eso.toString());}
				});
				return eso;
			} catch (Error e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Turns a parse result into a job, or returns null. Parse errors are logged as a SCRIPT block
	 * and parameter errors as a PARAMETERS block, both to the error channel. Only a result that
	 * passes both checks yields a job that assembles into the plain, unsuffixed files.
	 */
	public static final ScriptJob prepareJob(final ScriptParser eso) {
		File dir = QMSHEditor.instance.workDir;
		if (eso == null) {
			return null;
		} else {
			if (eso.hasErrors()) {
				QMSHEditor.instance.runOnUiThread(new Runnable() {
					public final void run() {QMSHEditor.instance.console.logError("SCRIPT {\n"+eso.errors+"};");}
				});
				return null;
			} else {
				final Script script = new Script(eso.parameters);
				if (script.hasError()) {
					QMSHEditor.instance.runOnUiThread(new Runnable() {
						public final void run() {QMSHEditor.instance.console.logError("PARAMETERS {\n"+script.error+"};");}
					});
					return null;
				} else {
					// The logic section is these three parts joined in this order: directives,
					// functions, operations.
					final String procedure = eso.directives + eso.functions + eso.operations;
					final File wrkDir = dir;
					// One-element array so the anonymous job can flip it. Only the first bind
					// displays and logs the kernel output; later binds, such as re-runs with
					// edited parameters, run quietly.
					final boolean[] pendingScriptExecution = new boolean[] {true};
					return new ScriptJob() {
						public final ScriptParser getRoot() {
							return eso;
						}
						public final Script getSource() {
							return script;
						}
						// Assembles with the Script passed in, not the one from getSource, so a
						// caller can bind edited parameter values. notifyOnFinish is read at bind
						// time.
						public final ShadedMesh bind(Script script) {
							ShadedMesh mesh = assemble(script, procedure, wrkDir, pendingScriptExecution[0], (pendingScriptExecution[0] && notifyOnFinish));
							pendingScriptExecution[0] = false;
							return mesh;
						}
					};
				}
			}
		}
	}
	
	/**
	 * With t set, newlines and double quotes are escaped so the message prints on one line. For
	 * example, a"b plus a newline plus c prints as a\"b\nc. Only user messages use t.
	 */
	private static void logCallback(String origin, String message, boolean t) {
		System.out.println("QMSH-NATIVE-CALLBACK -> "+origin+" ["+'"'+(t?message.replace("\n", "\\n").replace("\"", "\\\""):(message))+'"'+"]");
	}
	
	/**
	 * Each handler below prints a tagged line to standard output and then forwards to the matching
	 * QMSHEditor handler.
	 */
	public static void QMSHKernelProcessUserMessage(final String message) {
		logCallback("USER-MESSAGE", message, true);
		QMSHEditor.onUserMessage(message);
	}
	
	public static void QMSHKernelProcessScriptError(final String message) {
		logCallback("SCRIPT-ERROR", message, false);
		QMSHEditor.onScriptError(message);
	}
	
	/**
	 * Only the log line gets the message text; the editor is told just that a warning happened.
	 */
	public static void QMSHKernelProcessScriptWarning(final String message) {
		logCallback("SCRIPT-WARNING", message, false);
		QMSHEditor.onScriptWarning();
	}
	
	/**
	 * a is the progress count so far and z the total, printed as a of z.
	 */
	public static void QMSHKernelUpdateAssemblyProgress(final int a, final int z) {
		System.out.println("QMSH-NATIVE-CALLBACK -> ASSEMBLY-PROGRESS : "+a+" of "+z);
		QMSHEditor.onAssemblyProgress(a, z);
	}
	
	public static void QMSHKernelNotifyAssemblyComplete() {
		System.out.println("QMSH-NATIVE-CALLBACK -> ASSEMBLY-COMPLETE.");
		QMSHEditor.onAssemblyComplete();
	}
	
	/**
	 * Writes one input file per job into workDir/parallel, then starts a service for each
	 * requested entry whose input was written, and waits for all of them. requests must be at
	 * least as long as workers. Abort at any point returns the results array, still all null,
	 * because meshes are read only after every entry is accounted for. Returns null if the
	 * parallel directory cannot be used.
	 */
	public static final ShadedMesh[] assembleParallel(ScriptJob[] workers, boolean[] requests) {
		File dir = new File(QMSHEditor.instance.workDir, "parallel/");
		if (!dir.exists()) {
			try {
				dir.mkdir();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (dir.exists() && dir.canRead() && dir.canWrite()) {
			int size = workers.length;
			ShadedMesh[] results = new ShadedMesh[size];
			File[] outs = new File[size];
			String[] opaths = new String[size];
			// A fresh array sized to this run replaces any earlier one; setPendingResult fills it
			// by element index.
			pendingResults = new String[size];
			for (int i = 0; i < size; i++) {
				try {
					ScriptJob worker = workers[i];
					Script script = worker.getSource();
					ScriptParser eso = worker.getRoot();
					boolean utilityMode = QMSHEditor.instance.utilityMode;
					// i is never negative here, so every file gets the _i suffix, matching the
					// names assembleIndexed and loadParallelResults use.
					File ifile = new File(dir, utilityMode ? "qmsh_utility_assemble"+((i >= 0)?("_"+i):"") : "qmsh_editor_assemble"+((i >= 0)?("_"+i):""));
					File ofile = new File(dir, utilityMode ? "qmsh_utility_assemble"+((i >= 0)?("_"+i):"") : "qmsh_editor_assemble"+((i >= 0)?("_"+i):""));
					String iopath = ifile.getAbsolutePath();
					String opath = ofile.getAbsolutePath();
					StringBuilder builder = new StringBuilder();
					builder.append("// directives\n");
					builder.append("#execute_mode:").append(executeMode.toString().toLowerCase(Locale.ROOT)).append(";\n");
					builder.append("#memory_limit:").append(EditorState.getMaxTextureSize()).append("mb;\n");
					builder.append("#acceleration:").append(acceleration?"true":"false").append(";\n");
					Declaration[] dcls = script.declarations;
					if (dcls != null && dcls.length > 0) {
						builder.append("// parameters\n");
						for (int j = 0; j < dcls.length; j ++) builder.append(dcls[j].toDeclaration()).append("\n");
					}
					// Built from the parsed parts directly; each job's bind is not called here.
					builder.append("// logic\n").append(eso.directives + eso.functions + eso.operations);
					String idata = "1;\n\n{\n"+builder.toString()+"};\n";
					MeshFileReader.writeText(idata, ifile);
					// A failed write leaves opaths[i] and outs[i] null, and both later loops skip
					// that entry.
					opaths[i] = opath;
					outs[i] = ofile;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// If an abort was flagged during the writes, dispatch is skipped and the check below
			// clears the flag.
			if (!abortRequested) {
				// Reset under the same lock that onWorkerFinished and readCounter use, so no stale
				// count from an earlier run is seen.
				synchronized (KERNEL.class) {
					runningCount[0] = 0;
					finishedCount[0] = 0;
					for (int i = 0; i < finishedService.length; i++) finishedService[i] = -1;
				}
				// Stays true until startParallelWorkers resets it, including after an early return
				// on abort.
				parallelRunning = true;
				
				// Processor count minus two, at least 2. Combined with the four slots, at most
				// min(4, workerLimit) services run at once: 8 cores give 6, capped to 4; 3 cores
				// give 1, raised to 2.
				int workerLimit = (Runtime.getRuntime().availableProcessors() - 2);
				if (workerLimit < 2) workerLimit = 2;
				for (int i = 0; i < size; i++) {
					if (!requests[i] || opaths[i] == null) {
						// Unrequested entries, and entries whose input was not written, count as
						// finished at once, so the final wait can reach size.
						synchronized (KERNEL.class) {
							finishedCount[0]++;
						}
						continue;
					}
					// wait for a free worker slot
					while (readCounter(runningCount) >= 4 || readCounter(runningCount) >= workerLimit) {
						try {
							Thread.sleep(10);
						} catch (Exception e) {}
						if (abortRequested) {
							abortRequested = false;
							return results;
						}
					}
					// Claims the first free slot by storing the element index in it;
					// onWorkerFinished later finds the slot by that index.
					int slot = -1;
					synchronized (KERNEL.class) {
					for (int k = 0; k < 4 && k < workerLimit; k++) {
						if (k < finishedService.length) {
			    			if (finishedService[k] < 0) {
			    				finishedService[k] = i;
			    				slot = k;
			    				break;
			    			}
			    		}
					}
					// If no slot was free despite the wait, the entry is counted as finished and
					// never dispatched, so its result stays null.
					if (slot < 0) {
						finishedCount[0]++;
						continue;
					}
				    runningCount[0]++;
					}
					Intent serviceIntent = new Intent();
					// Each slot maps to its own service class, so slot 2 starts QMSHParallel2.
					// iopath is the shared input/output path and profile carries the snap setting.
					serviceIntent.setClassName("k.qmsh.android.editor", "k.qmsh.android.editor.parallel.QMSHParallel"+slot);
					serviceIntent.putExtra("elemid", i);
					serviceIntent.putExtra("iopath", opaths[i]);
					serviceIntent.putExtra("profile", EditorState.isSnapEnabled());
					try {
						// From API level 26 a background start must go through
						// startForegroundService.
						if (Build.VERSION.SDK_INT >= 26) {
						    QMSHEditor.instance.startForegroundService(serviceIntent);
						} else {
						    QMSHEditor.instance.startService(serviceIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A failed start releases the slot and counts the entry as finished, so
						// the wait below can still end.
						synchronized (KERNEL.class) {
							finishedService[slot] = -1;
							runningCount[0]--;
							finishedCount[0]++;
						}
					}
				}
				// Ends when every entry is counted, either as skipped here or through
				// onWorkerFinished.
				while (readCounter(finishedCount) < size) {
					try {
						Thread.sleep(10);
					} catch (Exception e) {}
					if (abortRequested) {
						abortRequested = false;
						return results;
					}
				}
			}
			if (abortRequested) {
				abortRequested = false;
				return results;
			} else {
				for (int i = 0; i < size; i++) {
					// Unrequested or unwritten entries stay null in the returned array.
					if (!requests[i] || outs[i] == null) continue;
					ShadedMesh mesh = MeshFileReader.readMesh(outs[i]);
					results[i] = mesh;
				}
				return results;
			}
		}
		return null;
	}
	
	/**
	 * Per-element result strings from parallel workers. Reallocated by assembleParallel, written
	 * by setPendingResult, and set to null by startParallelWorkers.
	 */
	private static String[] pendingResults;
	
	public static String[] getPendingResults() {
		return pendingResults;
	}
	
	private static boolean parallelRunning = false;
	
	public static boolean isParallelRunning() {
		return parallelRunning;
	}
	
	/**
	 * Builds parallel jobs from parse files cached by an earlier run, with no native parse. It
	 * returns null when the parallel directory is missing or any cached parse is absent, or, after
	 * logging, when any script or parameter check fails. Only when all entries pass does it return
	 * jobs, each binding to its own _i files.
	 */
	public static final ScriptJob[] prepareParallelJobs(String[][] workers) {
		if (workers != null && workers.length != 0) {
			File dir = new File(QMSHEditor.instance.workDir, "parallel/");
			if (!dir.exists()) {
				return null;
			} else {
				int size = workers.length;
				ScriptJob[] bridges = new ScriptJob[size];
				// parseCachedParallel returns null if any file is missing, so every entry here is
				// non-null. A false mark in worksheet therefore comes only from hasErrors.
				ScriptParser[] esos = parseCachedParallel(workers);
				if (esos != null) {
					boolean[] worksheet = new boolean[size];
					int a = 0;
					for (int i = 0; i < size; i++) {
						boolean b = (esos[i] == null || esos[i].hasErrors());
						worksheet[i] = !b;
						if (b) a++;
					}
					if (a > 0) {
						final int issueCount = a;
						final ScriptParser[] sourceObjs;
						final boolean[] sources;
						sourceObjs = esos;
						sources = worksheet;
						final String[][] temp = workers;
						final int count = size;
						final boolean[] work = sources;
						QMSHEditor.instance.runOnUiThread(new Runnable() {
							public final void run() { 
								// One error message for all failures: the issue count, then a
								// SCRIPT(label) block for each failing entry, using the label at
								// [0].
								StringBuilder b = new StringBuilder();
								b.append("Issue-Count: "+issueCount); 
								for (int i = 0; i < count; i++) {
									if (!work[i]) {
										b.append("\nSCRIPT("+temp[i][0]+") {\n");
										b.append(sourceObjs[i].errors); 
										b.append("};");
									}
								}
								QMSHEditor.instance.console.logError(b.toString());
							}
						});
					} else {
						Script[] scripts = new Script[size];
						boolean[] worksheets = new boolean[size];
						for (int i = 0; i < size; i++) {
							// Parameters are checked only after every script has parsed cleanly.
							Script script = new Script(esos[i].parameters);
							scripts[i] = script;
						}
						a = 0;
						for (int i = 0; i < size; i++) {
							boolean b = (scripts[i] == null || scripts[i].hasError());
							worksheets[i] = !b;
							if (b) a++;
						}
						if (a > 0) {
							final int issueCount = a;
							final Script[] sourceObjs;
							final boolean[] sources;
							sourceObjs = scripts;
							sources = worksheets;
							final String[][] temp = workers;
							final int count = size;
							final boolean[] work = sources;
							QMSHEditor.instance.runOnUiThread(new Runnable() {
								public final void run() {
									StringBuilder b = new StringBuilder();
									b.append("Issue-Count: "+issueCount); 
									for (int i = 0; i < count; i++) {
										if (!work[i]) {
											b.append("\nPARAMETERS("+temp[i][0]+") {\n");
											b.append(sourceObjs[i].error); 
											b.append("};");
										}
									}
									QMSHEditor.instance.console.logError(b.toString());
								}
							});
						} else {
							for (int i = 0; i < size; i++) {
								final ScriptParser eso = esos[i];
								final Script script = scripts[i];
								final String procedure = eso.directives + eso.functions + eso.operations;
								final File wrkDir = dir;
								final int j = i;
								final boolean[] pendingScriptExecution = new boolean[] {true};
								bridges[i] = new ScriptJob() {
									public final ScriptParser getRoot() {
										return eso;
									}
									public final Script getSource() {
										return script;
									}
									public final ShadedMesh bind(Script script) {
										// j fixes the file suffix, so job 2 assembles
										// workDir/parallel/qmsh_editor_assemble_2 (or the utility
										// name).
										ShadedMesh mesh = assembleIndexed(script, procedure, wrkDir, pendingScriptExecution[0], (pendingScriptExecution[0] && notifyOnFinish), j);
										pendingScriptExecution[0] = false;
										return mesh;
									}
								};
							}
							return bridges;
						}
					}
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * All or nothing: one missing file makes the whole result null. Paths always use the editor
	 * prefix, whatever utilityMode is. Out-of-memory is also reported to the editor.
	 */
	private static ScriptParser[] parseCachedParallel(String[][] workers) {
		try {
			if (workers != null && workers.length != 0) {
				int size = workers.length;
				ScriptParser[] scripts = new ScriptParser[size];
				for (int i = 0; i < size; i++) {
					File file = new File(QMSHEditor.instance.workDir+"/parallel/qmsh_editor_parse_"+i);
					if (file.exists()) {
						ScriptParser script = new ScriptParser(MeshFileReader.readText(file));
						scripts[i] = script;
					}
					if (scripts[i] == null) {
						return null;
					}
				}
				return scripts;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			QMSHEditor.onOutOfMemory();
		} catch (Error e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Like prepareParallelJobs, but parses every script afresh through the native parser, and on
	 * any failure returns an array of nulls instead of null, so callers must check the entries.
	 */
	public static final ScriptJob[] prepareParallelJobsUi(final String[][] scripts) {
		QMSHEditor.instance.runOnUiThread(new Runnable() {
			public final void run() {
				QMSHEditor.instance.console.clearChannel(ConsoleView.CHANNEL_SCRIPT);
				QMSHEditor.instance.console.clearChannel(ConsoleView.CHANNEL_KERNEL);
				QMSHEditor.instance.console.clearChannel(ConsoleView.CHANNEL_ERRORS);
			}
		});
		File dir = new File(QMSHEditor.instance.workDir, "parallel/");
		if (!dir.exists()) {
			try {
				dir.mkdir();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		final int count = scripts.length;
		ScriptJob[] bridges = new ScriptJob[count];
		ScriptParser[] esos = new ScriptParser[count];
		for (int i = 0; i < count; i++) {
			ScriptParser eso = parseScriptInFile(scripts[i][1], dir, i);
			esos[i] = eso;
		}
		boolean[] worksheet = new boolean[count];
		int a = 0;
		for (int i = 0; i < count; i++) {
			boolean b = (esos[i] == null || esos[i].hasErrors());
			worksheet[i] = !b;
			if (b) a++;
		}
		if (a > 0) {
			final int issueCount = a;
			final ScriptParser[] sourceObjs;
			final boolean[] sources;
			sourceObjs = esos;
			sources = worksheet;
			final String[][] temp = scripts;
			final boolean[] work = sources;
			QMSHEditor.instance.runOnUiThread(new Runnable() {
				public final void run() { 
					StringBuilder b = new StringBuilder();
					b.append("Issue-Count: "+issueCount); 
					for (int i = 0; i < count; i++) {
						if (!work[i]) {
							b.append("\nSCRIPT("+temp[i][0]+") {\n");
							// Here a native parse can fail outright and leave a null entry, so the
							// message falls back to a fixed note.
							b.append(sourceObjs[i] != null ? sourceObjs[i].errors : "(no parse result)\n");
							b.append("};");
						}
					}
					QMSHEditor.instance.console.logError(b.toString());
				}
			});
		} else {
			Script[] ssos = new Script[count];
			for (int i = 0; i < count; i++) {
				Script script = new Script(esos[i].parameters);
				ssos[i] = script;
			}
			boolean[] worksheets = new boolean[count];
			a = 0;
			for (int i = 0; i < count; i++) {
				boolean b = (ssos[i] == null || ssos[i].hasError());
				worksheets[i] = !b;
				if (b) a++;
			}
			if (a > 0) {
				final int issueCount = a;
				final Script[] sourceObjs;
				final boolean[] sources;
				sourceObjs = ssos;
				sources = worksheets;
				final String[][] temp = scripts;
				QMSHEditor.instance.runOnUiThread(new Runnable() {
					public final void run() {
						StringBuilder b = new StringBuilder();
						b.append("Issue-Count: "+issueCount); 
						for (int i = 0; i < count; i++) {
							if (!sources[i]) {
								b.append("\nPARAMETERS("+temp[i][0]+") {\n");
								b.append(sourceObjs[i].error);
								b.append("};");
							}
						}
						QMSHEditor.instance.console.logError(b.toString());
					}
				});
			} else {
				for (int i = 0; i < count; i++) {
					final ScriptParser eso = esos[i];
					final Script script = ssos[i];
					final String procedure = eso.directives + eso.functions + eso.operations;
					final File wrkDir = dir;
					final int j = i;
					final boolean[] pendingScriptExecution = new boolean[] {true};
					bridges[i] = new ScriptJob() {
						public final ScriptParser getRoot() {
							return eso;
						}
						public final Script getSource() {
							return script;
						}
						public final ShadedMesh bind(Script script) {
							ShadedMesh mesh = assembleIndexed(script, procedure, wrkDir, pendingScriptExecution[0], (pendingScriptExecution[0] && notifyOnFinish), j);
							pendingScriptExecution[0] = false;
							return mesh;
						}
					};
				}
				return bridges;
			}
		}
		// Reached only after an error was logged; every entry is still null.
		return bridges;
	}
	
	/**
	 * Ignored when no run has allocated the array or when i is out of range. Locked so it cannot
	 * interleave with the counter updates.
	 */
	public static final void setPendingResult(int i, String a) {
		synchronized (KERNEL.class) {
			if (pendingResults != null) {
				if (i >= 0 && i < pendingResults.length) {
					pendingResults[i] = a;
				}
			}
		}
	}
	
	/**
	 * A single read of size bytes into arr. Exceptions are printed and swallowed, leaving arr as
	 * it was.
	 */
	private static final void readBytes(byte[] arr,FileInputStream in, int size) {
		try {
			in.read(arr, 0, size);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads size * 2 bytes in native byte order, so size 3 consumes 6 bytes. sbuffer.get fills all
	 * of shorts, so shorts.length must not exceed size.
	 */
	private static final void readShorts(short[] shorts, FileInputStream in, int size) {
		try {
			int bytesToRead = (size*2);
			byte[] arr = new byte[bytesToRead];
			ByteBuffer buffer = ByteBuffer.wrap(arr).order(ByteOrder.nativeOrder());
			buffer.position(0);
			in.read(arr, 0, bytesToRead);
			ShortBuffer sbuffer = buffer.asShortBuffer();
			sbuffer.get(shorts);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Masks each 16-bit value to 0..65535, so a stored 0xFFFF becomes 65535 rather than -1.
	 * readMesh uses this for index data when flags is 0.
	 */
	private static final void readUnsignedShorts(int[] ints, FileInputStream in, int size) {
		try {
			short[] shorts = new short[size];
			int bytesToRead = (size*2);
			byte[] arr = new byte[bytesToRead];
			ByteBuffer buffer = ByteBuffer.wrap(arr).order(ByteOrder.nativeOrder());
			buffer.position(0);
			in.read(arr, 0, bytesToRead);
			ShortBuffer sbuffer = buffer.asShortBuffer();
			sbuffer.get(shorts);
			for (int i = 0; i < size; i ++) {
				ints[i] = (0xffff & shorts[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Four bytes per int in native byte order. ints.length must not exceed size, or get throws and
	 * the exception is only printed.
	 */
	private static final void readInts(int[] ints, FileInputStream in, int size) {
		try {
			int bytesToRead = (size*4);
			byte[] arr = new byte[bytesToRead];
			ByteBuffer buffer = ByteBuffer.wrap(arr).order(ByteOrder.nativeOrder());
			buffer.position(0);
			in.read(arr, 0, bytesToRead);
			IntBuffer ibuffer = buffer.asIntBuffer();
			ibuffer.get(ints);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Eight bytes per double in native byte order, with the same length rule as readInts.
	 */
	private static final void readDoubles(double[] doubles, FileInputStream in, int size) {
		try {
			int bytesToRead = (size*8);
			byte[] arr = new byte[bytesToRead];
			ByteBuffer buffer = ByteBuffer.wrap(arr).order(ByteOrder.nativeOrder());
			buffer.position(0);
			in.read(arr, 0, bytesToRead);
			DoubleBuffer dbuffer = buffer.asDoubleBuffer();
			dbuffer.get(doubles);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the plain editor parse and assemble files when either is present and accessible.
	 * Utility-mode files are not touched. Returns a status message for display.
	 */
	public static String clearMonolithCaches() {
		File dir = QMSHEditor.instance.workDir;
		if (dir.exists()) {
			File ifile = new File(dir, "qmsh_editor_parse");
			File ofile = new File(dir, "qmsh_editor_assemble");
			if ((ifile.exists() && ifile.canRead() && ifile.canWrite()) || (ofile.exists() && ofile.canRead() && ofile.canWrite())) {
				deleteCacheFile(ifile);
				deleteCacheFile(ofile);
				return "Monolith Caches Cleared.";
			}
		}
		return "(nothing done)";
	}
	
	public static String clearParallelCaches() {
		File dir = QMSHEditor.instance.workDir;
		if (dir.exists()) {
			File pdir = new File(dir, "parallel");
			if (pdir.exists()) {
				File[] files = pdir.listFiles();
				int dels = 0;
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					String name = file.getName();
					// Only editor-prefixed parallel files are removed. dels counts delete
					// attempts, not successes.
					if (name.startsWith("qmsh_editor_parse_") || name.startsWith("qmsh_editor_assemble_")) {
						deleteCacheFile(file);
						dels++;
					}
				}
				if (dels > 0) return "Parallel Caches Cleared.";
			}
		}
		return "(nothing done)";
	}
	
	/**
	 * Prints the file name and size before deleting; false when the file is absent, not
	 * accessible, or the delete throws.
	 */
	private static boolean deleteCacheFile(File file) {
		if (file != null && file.exists() && file.canRead() && file.canWrite()) {
			System.out.println("-:"+file.getName()+":"+file.length());
			try {
				return file.delete();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}
	
	static final class MeshFileReader extends AbstractReader {

		/**
		 * Layout: a 4-byte title that must equal 1, a 136-byte header of 34 ints, then body
		 * sections in the fixed order below, each present only when its header count is positive,
		 * all in native byte order.
		 */
		public static ShadedMesh readMesh(File file) { // RETURNS NULL IF CRITICAL-ERROR !
			long mainSize = file.length();
			// File.length() is 0 for a missing file, so this length test also covers that case.
			if (!file.exists() || mainSize < 136) {
				return null;
			} else {
				FileInputStream in = null;
				try {
					in = new FileInputStream(file);
					/**
					 * READ TITLE:
					 */
					byte[] firstArr = new byte[4];
					in.read(firstArr, 0, 4);
					ByteBuffer firstBuffer = ByteBuffer.wrap(firstArr).order(ByteOrder.nativeOrder());
					firstBuffer.position(0);
					int title = firstBuffer.getInt();
					if (title != 1) {
						in.close();
						return null;
					}
					/**
					 * READ HEADER (34 INTS):
					 */
					int bodySize = 136;
					byte[] headArr = new byte[bodySize];
					in.read(headArr, 0, bodySize);
					ByteBuffer headBuffer = ByteBuffer.wrap(headArr).order(ByteOrder.nativeOrder());
					headBuffer.position(0);
					int vertexCount = headBuffer.getInt();
					int verticiesCount = headBuffer.getInt();
					int facesCount = headBuffer.getInt();
					int side = headBuffer.getInt();
					int normalsCount = headBuffer.getInt();
					int colorsCount = headBuffer.getInt();
					int statsCount = headBuffer.getInt();
					int vertexGroupsCount = headBuffer.getInt();
					int lodsCount = headBuffer.getInt();
					int faceGroupsCount = headBuffer.getInt();
					int segmentsCount = headBuffer.getInt();
					int groupIdsCount = headBuffer.getInt();
					int texCoordCount = headBuffer.getInt();
					int pickCount = headBuffer.getInt();
					int edgesCount = headBuffer.getInt();
					int selectionsCount = headBuffer.getInt();
					int linesCount = headBuffer.getInt();
					int flags = headBuffer.getInt(); 
					int uvCount = headBuffer.getInt();
					int groupCount = headBuffer.getInt();
					int version = headBuffer.getInt();
					int tagCount = headBuffer.getInt();
					int orderCount = headBuffer.getInt();
					int primitiveKind = headBuffer.getInt();
					int sideCount = headBuffer.getInt();
					int fidCount = headBuffer.getInt();
					int faceCount = headBuffer.getInt();
					int mainCount = headBuffer.getInt();
					int jfCount = headBuffer.getInt();
					int sampleCount = headBuffer.getInt();
					int pidCount = headBuffer.getInt();
					int fcCount = headBuffer.getInt();
					int anchor = headBuffer.getInt(); 
					int sizeById = headBuffer.getInt();
					/**
					 * INITIALIZING MESH STRUCTURE - ALLOCATING MEMORY
					 */
					double[] vertexArray = null;
					if (vertexCount > 0) vertexArray = new double[vertexCount];
					int[] verticiesArray = null;
					if (verticiesCount > 0) verticiesArray = new int[verticiesCount];
					double[] normalsArray = null;
					if (normalsCount > 0) normalsArray = new double[normalsCount];
					double[] colorArray = null;
					if (colorsCount > 0) colorArray = new double[colorsCount];
					// colour indices are 32-, 16- or 8-bit depending on the number of unique colours
					int[] colorA = null;
					// There are vertexCount / side indices; for example 900 and 3 give 300.
					if (colorsCount > 0 && (colorsCount / 4) >= 65536) colorA = new int[vertexCount / side];
					short[] colorB = null;
					if (colorsCount > 0 && ((colorsCount / 4) < 65536 && (colorsCount / 4) >= 256)) colorB = new short[vertexCount / side];
					byte[] colorC = null;
					if (colorsCount > 0 && (colorsCount / 4) < 256) colorC = new byte[vertexCount / side];
					double[] statsArray = null;
					if (statsCount > 0) statsArray = new double[statsCount];
					int[] vertexGroupsArray = null;
					if (vertexGroupsCount > 0) vertexGroupsArray = new int[vertexGroupsCount];
					int[] lodsArray = null;
					if (lodsCount > 0) lodsArray = new int[lodsCount];
					int[] faceGroupsArray = null;
					if (faceGroupsCount > 0) faceGroupsArray = new int[faceGroupsCount];
					int[] segmentsArray = null;
					if (segmentsCount > 0) segmentsArray = new int[segmentsCount];
					int[] groupIdsArray = null;
					if (groupIdsCount > 0) groupIdsArray = new int[groupIdsCount];
					double[] texCoordArray = null;
					// Holds texCoordCount triples, filled below from the normals rather than read
					// from the file.
					if (texCoordCount > 0) texCoordArray = new double[texCoordCount*3];
					byte[] texByteArray = null; // flags for normals
					if (texCoordCount > 0) texByteArray = new byte[texCoordCount];
					int[] pickIdsArray = null;
					if (pickCount > 0) pickIdsArray = new int[pickCount];
					int[] edgesIdsArray = null;
					// A positive flags value selects 32-bit edge, selection and line data; flags 0
					// selects the 16-bit arrays below.
					if (flags > 0 && edgesCount > 0) edgesIdsArray = new int[edgesCount];
					int[] selectionsIdsArray = null;
					if (flags > 0 && selectionsCount > 0) selectionsIdsArray = new int[selectionsCount];
					int[] linesArray = null;
					if (flags > 0 && linesCount > 0) linesArray = new int[linesCount];
					short[] edgesByteArray = null;
					if (flags == 0 && edgesCount > 0) edgesByteArray = new short[edgesCount];
					short[] selectionsByteArray = null;
					if (flags == 0 && selectionsCount > 0) selectionsByteArray = new short[selectionsCount];
					short[] linesByteArray = null;
					if (flags == 0 && linesCount > 0) linesByteArray = new short[linesCount];
					int[] uvArray = null;
					if (uvCount > 0) uvArray = new int[uvCount];
					int[] indx = null;
					// Its length comes from flags + 1; groupCount only decides whether it exists.
					// odr, df and mni below likewise take their lengths from version,
					// primitiveKind and faceCount.
					if (groupCount > 0) indx = new int[flags + 1];
					short[] jf = null;
					if (groupCount > 0) jf = new short[groupCount];
					int[] tgs = null;
					if (tagCount > 0) tgs = new int[tagCount];
					int[] odr = null;
					if (orderCount > 0) odr = new int[version + 1];
					short[] facesByteArray = null;
					if (orderCount > 0) facesByteArray = new short[orderCount];
					int[] dg = null;
					if (sideCount > 0) dg = new int[sideCount];
					int[] df = null;
					if (fidCount > 0) df = new int[primitiveKind + 1];
					short[] fc = null;
					if (fidCount > 0) fc = new short[fidCount];
					int[] mn = null;
					if (mainCount > 0) mn = new int[mainCount];
					int[] mni = null;
					if (jfCount > 0) mni = new int[faceCount + 1];
					short[] mnj = null;
					if (jfCount > 0) mnj = new short[jfCount];
					int[] ix = null;
					if (pidCount > 0) ix = new int[pidCount];
					float[] bonesFloat = null;
					if (fcCount > 0) bonesFloat = new float[fcCount];
					byte[] nameByteArray = null;
					if (sizeById > 0) nameByteArray = new byte[sizeById];
					/**
					 * READ BODY:
					 */
					if (vertexCount > 0) readDoubles(vertexArray, in, vertexCount);
					if (verticiesCount > 0) {
						// Vertex indices are 32-bit when flags is positive, otherwise unsigned
						// 16-bit widened to int.
						if (flags > 0) {
							readInts(verticiesArray, in, verticiesCount);
						} else {
							readUnsignedShorts(verticiesArray, in, verticiesCount);
						}
					}
					if (normalsCount > 0) readDoubles(normalsArray, in, normalsCount);
					if (colorsCount > 0) {
						readDoubles(colorArray, in, colorsCount);
						// Colour indices follow the colour table, at the width chosen when they
						// were allocated.
						if ((colorsCount / 4) >= 65536) {
							readInts(colorA, in, (vertexCount / side));
							System.out.println("READING-COLOUR-MAP:I32");
						} else {
							if ((colorsCount / 4) >= 256) {
								readShorts(colorB, in, (vertexCount / side));
								System.out.println("READING-COLOUR-MAP:I16");
							} else {
								readBytes(colorC, in, (vertexCount / side));
								System.out.println("READING-COLOUR-MAP:I8");
							}
						}
					}
					if (statsCount > 0) readDoubles(statsArray, in, statsCount);
					if (vertexGroupsCount > 0) readInts(vertexGroupsArray, in, vertexGroupsCount);
					if (lodsCount > 0) readInts(lodsArray, in, lodsCount);
					if (faceGroupsCount > 0) readInts(faceGroupsArray, in, faceGroupsCount);
					if (segmentsCount > 0) readInts(segmentsArray, in, segmentsCount);
					if (groupIdsCount > 0) {
						if (flags > 0) {
							readInts(groupIdsArray, in, groupIdsCount);
						} else {
							readUnsignedShorts(groupIdsArray, in, groupIdsCount);
						}
					}
					// Copies the first texCoordCount normal triples and negates each triple whose
					// flag byte is negative. A flag of -1 at entry 2 negates elements 6 to 8.
					// normalsCount must be at least texCoordCount * 3.
					if (texCoordCount > 0) {
						readBytes(texByteArray, in, texCoordCount);
						System.arraycopy(normalsArray, 0, texCoordArray, 0, (texCoordCount * 3));
						int iii = 0;
						int ivi = 0;
						for (int i = 0; i < texCoordCount; i++) {
							if (texByteArray[i] < 0) {
								texCoordArray[ivi + 0] = -texCoordArray[ivi + 0];
								texCoordArray[ivi + 1] = -texCoordArray[ivi + 1];
								texCoordArray[ivi + 2] = -texCoordArray[ivi + 2];
								iii++;
							}
							ivi += 3;
						}
						System.out.println("FLIPPED-NORMAL-COUNT:"+iii);
					}
					if (pickCount > 0) readInts(pickIdsArray, in, pickCount);
					if (flags > 0) {
						if (edgesCount > 0) readInts(edgesIdsArray, in, edgesCount);
						if (selectionsCount > 0) readInts(selectionsIdsArray, in, selectionsCount);
						if (linesCount > 0) readInts(linesArray, in, linesCount);
					} else {
						if (edgesCount > 0) readShorts(edgesByteArray, in, edgesCount);
						if (selectionsCount > 0) readShorts(selectionsByteArray, in, selectionsCount);
						if (linesCount > 0) readShorts(linesByteArray, in, linesCount);
					}
					if (uvCount > 0) readInts(uvArray, in, uvCount);
					if (groupCount > 0) readInts(indx, in, flags + 1);
					if (groupCount > 0) readShorts(jf, in, groupCount);
					if (tagCount > 0) readInts(tgs, in, tagCount);
					if (orderCount > 0) readInts(odr, in, version + 1);
					if (orderCount > 0) readShorts(facesByteArray, in, orderCount);
					if (sideCount > 0) readInts(dg, in, sideCount);
					if (fidCount > 0) readInts(df, in, primitiveKind + 1);
					if (fidCount > 0) readShorts(fc, in, fidCount);
					if (mainCount > 0) readInts(mn, in, mainCount);
					if (jfCount > 0) readInts(mni, in, faceCount + 1);
					if (jfCount > 0) readShorts(mnj, in, jfCount);
					if (pidCount > 0) readInts(ix, in, pidCount);
					// Float section read inline, four bytes per value, with the same
					// swallow-and-print rule as the helpers.
					if (fcCount > 0) {
						int bytesToRead = (fcCount * 4);
						try {
							byte[] arr = new byte[bytesToRead];
							ByteBuffer buffer = ByteBuffer.wrap(arr).order(ByteOrder.nativeOrder());
							buffer.position(0);
							in.read(arr, 0, bytesToRead);
							FloatBuffer fbuffer = buffer.asFloatBuffer();
							fbuffer.get(bonesFloat);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					String newName = null;
					if (sizeById > 0) {
						readBytes(nameByteArray, in, sizeById);
						// Decoded with the platform default charset.
						newName = new String(nameByteArray);
					}
					// The finally block closes again for every exit; a second close on a
					// FileInputStream has no effect.
					in.close();
					ShadedMesh mesh = new ShadedMesh(vertexArray, verticiesArray, facesCount, side);
					mesh.normals = normalsArray;
					// Stores full RGBA per index rather than the shared colour table.
					double[] unpacked = unpackColours(colorArray, colorA, colorB, colorC);
					mesh.colors = unpacked;
					mesh.stats = statsArray;
					mesh.vertexGroups = vertexGroupsArray;
					mesh.lodLevels = lodsArray;
					mesh.faceGroups = faceGroupsArray;
					mesh.segmentIds = segmentsArray;
					mesh.groupIds = groupIdsArray;
					mesh.texCoords = texCoordArray;
					mesh.pickIds = pickIdsArray;
					mesh.edgeIds = edgesIdsArray;
					mesh.selectionIds = selectionsIdsArray;
					mesh.lineIndices = linesArray;
					mesh.shortMaskA = edgesByteArray;
					mesh.shortMaskB = selectionsByteArray;
					mesh.shortMaskC = linesByteArray;
					mesh.flags = flags;
					mesh.uvIndices = uvArray;
					mesh.sortedIndices = indx;
					mesh.mask = jf;
					mesh.version = version;
					mesh.tags = tgs;
					mesh.vertexOrder = odr;
					mesh.edgeFlags = facesByteArray;
					mesh.primitiveKind = primitiveKind;
					mesh.sideIndices = dg;
					mesh.faceIds = df;
					mesh.faceFlags = fc;
					mesh.groupCount = faceCount;
					mesh.pickIndices = mn;
					mesh.sortIndices = mni;
					mesh.jointFlags = mnj;
					mesh.sampleCount = sampleCount;
					mesh.lineIds = ix;
					mesh.floatColors = bonesFloat;
					mesh.anchor = anchor;
					mesh.name = newName;
					return mesh;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					KERNEL.reportOutOfMemory();
					return null;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		// expands the indexed colour table into one RGBA entry per index
		private static final double[] unpackColours(double[] colors, int[] indx, short[] colorB, byte colorC[]) { 
			// Exactly one index array comes from readMesh, and the assignments pick colorC over
			// colorB over indx for the count. Each index n copies colors[4n .. 4n+3]. A byte index
			// stored as -1 masks to 255 and copies elements 1020 to 1023.
			int colorsElem = (colors.length / 4);
			System.out.println("UNPACKING:UNIQUE-COLOURS="+colorsElem);
			int size = indx != null ? indx.length : 0;
			size = colorB != null ? colorB.length : size;
			size = colorC != null ? colorC.length : size;
			double[] mask = new double[size * 4];
			int f = 0;
			int k = 0;
			if (indx != null) {
				for (int i = 0; i < size; i++) {
					f = (indx[i] * 4);
					System.arraycopy(colors, f, mask, k, 4);
					k += 4;
				}
			} else {
				if (colorB != null) {
					for (int i = 0; i < size; i++) {
						f = ((0xffff & colorB[i]) * 4);
						System.arraycopy(colors, f, mask, k, 4);
						k += 4;
					}
				} else {
					for (int i = 0; i < size; i++) {
						f = ((0xff & colorC[i]) * 4);
						System.arraycopy(colors, f, mask, k, 4);
						k += 4;
					}
				}
			}
			return mask;
		}
		
	}
	
	/**
	 * Assembles a fixed sample model with its own directives through assembleSource, into the
	 * plain assemble file, without console output.
	 */
	public static final ShadedMesh assembleDefault() {
		String idata =
				  "#execute_mode:optimal_csg_mesh;\n"
				+ "#memory_limit:64mb;\n"
				+ "#acceleration:false;\n"
				+ "block = cube.sz(0.1);\n"
				+ "disc = cylinder(0.375,0.5,32).rx90;\n"
				+ "hole = cylinder(0.25,0.5,32).rx90;\n"
				+ "merge = disc - hole;\n"
				+ "cut = block - merge;\n"
				+ "diag = cube(0.125,0.4,0.5).rz(45).T(0.2,-0.2,0);\n"
				+ "corner = cube(1.35).rz(45);\n"
				+ "cut = cut - diag;\n"
				+ "cut = cut & corner;\n"
				+ "return cut.s(5).rgb(0.375,0.375,0.375);\n";
		return assembleSource(idata, QMSHEditor.instance.workDir);
	}
	
	/**
	 * Combines parseScript and prepareJob: clears the console, parses into the plain file, then
	 * applies the same SCRIPT and PARAMETERS checks before returning a job.
	 */
	public static final ScriptJob prepareScriptJob(String script) {
		QMSHEditor.instance.runOnUiThread(new Runnable() {
			public final void run() {
				QMSHEditor.instance.console.clearChannel(ConsoleView.CHANNEL_SCRIPT);
				QMSHEditor.instance.console.clearChannel(ConsoleView.CHANNEL_KERNEL);
				QMSHEditor.instance.console.clearChannel(ConsoleView.CHANNEL_ERRORS);
			}
		});
		File dir = QMSHEditor.instance.workDir;
		final ScriptParser eso = parseScriptInFile(script, dir, -1);
		if (eso == null) {
			return null;
		} else {
			if (eso.hasErrors()) {
				QMSHEditor.instance.runOnUiThread(new Runnable() {
				public final void run() {QMSHEditor.instance.console.logError("SCRIPT {\n"+eso.errors+"};");}
				});
				return null;
			} else {
				final Script script2 = new Script(eso.parameters);
				if (script2.hasError()) {
					QMSHEditor.instance.runOnUiThread(new Runnable() {
						public final void run() {QMSHEditor.instance.console.logError("PARAMETERS {\n"+script2.error+"};");}
					});
					return null;
				} else {
					final String procedure = eso.directives + eso.functions + eso.operations;
					final File wrkDir = dir;
					final boolean[] pendingScriptExecution = new boolean[] {true};
					return new ScriptJob() {
						public final ScriptParser getRoot() {
							return eso;
						}
						public final Script getSource() {
							return script2;
						}
						public final ShadedMesh bind(Script script) {
							ShadedMesh mesh = assemble(script, procedure, wrkDir, pendingScriptExecution[0], (pendingScriptExecution[0] && notifyOnFinish));
							pendingScriptExecution[0] = false;
							return mesh;
						}
					};
				}
			}
		}
	}
	
	/**
	 * Reads the mesh left by the last plain assembly in editor mode, without running the kernel.
	 */
	public static final ShadedMesh loadAssembledCache() { // RETURNS NULL ON ERROR
		try {
			File file = new File(QMSHEditor.instance.workDir+"/qmsh_editor_assemble");
			if (file.exists()) {
				return MeshFileReader.readMesh(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			QMSHEditor.onOutOfMemory();
		} catch (Error e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * All or nothing: a missing or unreadable mesh for any index makes the whole result null. Only
	 * the length of workers is used.
	 */
	public static final ShadedMesh[] loadParallelResults(String[][] workers) {
		try {
			if (workers != null && workers.length != 0) {
				int size = workers.length;
				ShadedMesh[] meshes = new ShadedMesh[size];
				for (int i = 0; i < size; i++) {
					File file = new File(QMSHEditor.instance.workDir+"/parallel/qmsh_editor_assemble_"+i);
					if (file.exists()) {
						meshes[i] = MeshFileReader.readMesh(file);
					}
					if (meshes[i] == null) {
						return null;
					}
				}
				return meshes;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			QMSHEditor.onOutOfMemory();
		} catch (Error e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Rebuilds the last plain parse result from its cached text. Only Exceptions are caught here.
	 */
	public static final ScriptParser loadParsedCache() { // RETURNS NULL ON ERROR
		try {
			File file = new File(QMSHEditor.instance.workDir+"/qmsh_editor_parse");
			if (file.exists()) {
				ScriptParser script = new ScriptParser(MeshFileReader.readText(file));
				return script;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// PARALLEL / PLATFORM-SPECIFIC :
	
	private static final int[] runningCount = new int[] {0};
	/**
	 * finishedCount and runningCount above are one-element arrays used as shared counters, changed
	 * only under the KERNEL.class lock. finishedCount counts entries settled in the current
	 * parallel run.
	 */
	private static final int[] finishedCount = new int[] {0};
	/**
	 * Slot k holds the element index its service is working on, or -1 when free; the four slots
	 * cap dispatch at four services.
	 */
	private static final int[] finishedService = new int[] {-1, -1, -1, -1};
	
	/**
	 * Reads under the lock so polling loops see updates made by onWorkerFinished.
	 */
	private static int readCounter(int[] counter) {
		synchronized (KERNEL.class) {
			return counter[0];
		}
	}
	
	/**
	 * Controls worker notifications; it also decides, at bind time, whether the first bind's
	 * output flag is set.
	 */
	private static boolean notifyOnFinish = true;

	public static void setNotifyOnFinish(boolean a) {
		notifyOnFinish = a;
	}

	/**
	 * Frees every slot holding i, moves one entry from running to finished, and notifies the
	 * editor while still holding the lock.
	 */
	public static final void onWorkerFinished(int i) {
    	synchronized (KERNEL.class) {
    		for (int k = 0; k < finishedService.length; k++) {
    			if (finishedService[k] == i) {
    				finishedService[k] = -1;
    			}
    		}
    		runningCount[0]--;
    		finishedCount[0]++;
    		if (notifyOnFinish) QMSHEditor.onWorkerDone(i);
    	}
    }
	
	/**
	 * Starts the same min(4, workerLimit) services as dispatch, each with elemid -1 and no job. It
	 * also resets parallelRunning and drops any pending results.
	 */
	public static final void startParallelWorkers() {
		int workerLimit = (Runtime.getRuntime().availableProcessors() - 2);
    	if (workerLimit < 2) workerLimit = 2;
		for (int k = 0; k < 4 && k < workerLimit; k++) {
			Intent serviceIntent = new Intent();
			serviceIntent.setClassName("k.qmsh.android.editor", "k.qmsh.android.editor.parallel.QMSHParallel"+k);
			serviceIntent.putExtra("elemid", -1);
			try {
				if (Build.VERSION.SDK_INT >= 26) {
				    QMSHEditor.instance.startForegroundService(serviceIntent);
				} else {
				    QMSHEditor.instance.startService(serviceIntent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		parallelRunning = false;
		if (pendingResults != null) pendingResults = null;
	}
	
	/**
	 * Set by abort() and cleared by the first assembly check that sees it.
	 */
	private static boolean abortRequested = false;
	
	/**
	 * The flag is set before the native abort, so an assembly returning from the interrupted call
	 * finds it.
	 */
	public static final void abort() {
		abortRequested = true;
		kernel.QMSHKernelAbort();
	}
	
	public static void reportOutOfMemory() {
		QMSHEditor.onOutOfMemory();
	}
	
	/**
	 * Native methods are instance methods, so every parse and assemble goes through this one
	 * object; until createKernel runs it is null and those calls fail into their null-returning
	 * catches.
	 */
	private static KERNEL kernel = null;
	
	public static final void createKernel() {
		kernel = new KERNEL();
	}
	
	private native void QMSHKernelAbort();
	/**
	 * Returns a String that parseScriptInFile ignores; the parsed text is written to opath.
	 */
	private native String QMSHKernelParse(String ipath, String opath);
	/**
	 * Writes the mesh to opath and returns log text that assembleIndexed shows when display is
	 * set.
	 */
	private native String QMSHKernelAssemble(String ipath, String opath, boolean display, boolean snap);
	
}
