package qmsh.android.editor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// -----------------------------------------------------------------------------
final class MeshExporter2
// -----------------------------------------------------------------------------
{
    // =========================================================================
	public static final boolean writeStl(final String sFile, final int nMesh, final double[][] adMPos, final int[][] aanMFace, final int[] anMStri, final boolean bBinary)
    // =========================================================================
    {
    	// Writes all meshes into one STL file, as text facets or as binary 50-byte facets
    	// depending on bBinary. Only the face lists are written: every triangle repeats its three
    	// vertex positions, so shared vertices appear once per triangle that uses them. Returns
    	// true on success, false after any exception.
    	try
    	{
    		final File oFile = new File(sFile);
    		if(bBinary != true)
      		{   // Mit ASCII Header und Text Facets.
        		final FileWriter oOutF = new FileWriter(oFile, false);
    	        // STL has no comment lines: readers expect a facet or endsolid right after this line.
    	        oOutF.write("solid object" + '\n');
    	        
    	        final StringBuilder sBuff = new StringBuilder();
    	        for(int i = 0; i < nMesh; i++)
    	        {
    	            final double[] adPos = adMPos[i];
    	            final int[] anFace = aanMFace[i];
    	            final int nStri = anMStri[i];
    	            for(int t = 0; t < anFace.length; t+=3)
    	            {
    	            	// The builder is emptied before each facet so one buffer can be reused for
    	            	// every facet.
    	            	sBuff.replace(0, sBuff.length(), "");
    	            	sBuff.trimToSize();

        	            // Berechnung der Facet-Normalen und Facet-Koordinaten.
        	            double dNorm_X, dNorm_Y, dNorm_Z;
        	            double v1x, v1y, v1z;
        	            double v2x, v2y, v2z;
        	            double v3x, v3y, v3z;
        	            {
        	                // Die Vertex Koordinaten holen.
        	            	final int i1 = anFace[t], i2 = anFace[t+1], i3 = anFace[t+2];
        	            	final int ms = nStri;

        	                // Vertex k starts at adPos[k*nStri], so nStri is the number of doubles
        	                // per vertex and must be at least 3. Only the first three doubles (x,
        	                // y, z) are read. With nStri = 6, vertex 2 reads adPos[12..14].
        	                v1x = adPos[i1*ms+0];
        	                v1y = adPos[i1*ms+1];
        	                v1z = adPos[i1*ms+2];

        	                v2x = adPos[i2*ms+0];
        	                v2y = adPos[i2*ms+1];
        	                v2z = adPos[i2*ms+2];

        	                v3x = adPos[i3*ms+0];
        	                v3y = adPos[i3*ms+1];
        	                v3z = adPos[i3*ms+2];

        	                // Berechnung der beiden Richtungsvektoren aus den drei Punkten.
        	                final double d1x = v2x - v1x;
        	                final double d1y = v2y - v1y;
        	                final double d1z = v2z - v1z;

        	                final double d2x = v3x - v1x;
        	                final double d2y = v3y - v1y;
        	                final double d2z = v3z - v1z;

        	                // Berechnung der Normale aus dem Kreuzprodukt beider Vektoren.
        	                dNorm_X = d1y*d2z - d1z*d2y;
        	                // The normal is (v2-v1) x (v3-v1), so it follows the winding order of
        	                // the three indices. Swapping two indices flips its direction.
        	                dNorm_Y = d1z*d2x - d1x*d2z;
        	                dNorm_Z = d1x*d2y - d1y*d2x;

        	                // Normalisierung der Normale.
        	                final double Nlen2 = dNorm_X * dNorm_X
        	                                   + dNorm_Y * dNorm_Y
        	                                   + dNorm_Z * dNorm_Z ;
        	                // A degenerate triangle (collinear or repeated points) has a zero
        	                // cross product. The division is skipped, so such a facet gets the
        	                // normal 0 0 0 instead of NaN values.
        	                if(Nlen2 != 0.0)
        	                {
        		                final double Ninv= 1.0 / Math.sqrt(Nlen2);
        		                dNorm_X*= Ninv;
        		                dNorm_Y*= Ninv;
        		                dNorm_Z*= Ninv;
        	                }
        	            }

        	            // Den Facet Eintrag erzeugen und in die Datei schreiben.
    		            sBuff.append("facet normal ");
    		            sBuff.append(dNorm_X);
    		            sBuff.append(" ");
    		            sBuff.append(dNorm_Y);
    		            sBuff.append(" ");
    		            sBuff.append(dNorm_Z);
    		            sBuff.append("\n");
    		            sBuff.append("outer loop\n");
    		            sBuff.append("vertex ");
    		            sBuff.append(v1x);
    		            sBuff.append(" ");
    		            sBuff.append(v1y);
    		            sBuff.append(" ");
    		            sBuff.append(v1z);
    		            sBuff.append("\n");
    		            sBuff.append("vertex ");
    		            sBuff.append(v2x);
    		            sBuff.append(" ");
    		            sBuff.append(v2y);
    		            sBuff.append(" ");
    		            sBuff.append(v2z);
    		            sBuff.append("\n");
    		            sBuff.append("vertex ");
    		            sBuff.append(v3x);
    		            sBuff.append(" ");
    		            sBuff.append(v3y);
    		            sBuff.append(" ");
    		            sBuff.append(v3z);
    		            sBuff.append("\n");
    		            sBuff.append("endloop\n");
    		            sBuff.append("endfacet\n");
    		            oOutF.write(sBuff.toString());
        	        }
    	        }
    	        // The name after endsolid repeats the name given after solid.
    	        oOutF.write("endsolid object\n");
    	        oOutF.close();
      		}
    		else
    		{	// Mit Binary Header und Binary Facets.
        		final FileOutputStream oOutF = new FileOutputStream(oFile, false);
        		int       nTri  = 0;
        		for(int i = 0; i < nMesh; i++)
        		{
        			final int[] anFace = aanMFace[i];
        			nTri += (anFace.length/3);
        		}

        		// Datei-Header
        		final byte[] abHead = new byte[80 + 4];
        		// The binary STL header is 80 free bytes followed by the triangle count as a
        		// 4-byte little-endian integer, 84 bytes in all.
        		ByteBuffer bbHead = ByteBuffer.wrap(abHead, 0, abHead.length).order(ByteOrder.LITTLE_ENDIAN);
        	    		   				    
        		// Bytes 0..79 are never written and stay zero. The count goes at offset 80.
        		bbHead.position(80);
        		bbHead.putInt((int)nTri);
        		oOutF.write(abHead);

        		// Facet Struktur
        		final double[] adFacet = new double[3 + 3*3];
                // One binary facet is 50 bytes: the normal and three vertices as 12 floats (48
                // bytes), then a 2-byte attribute field.
                final byte[] abFacet = new byte[4*3 + 4*3*3 + 2];
                ByteBuffer bbFacet = ByteBuffer.wrap(abFacet, 0, abFacet.length).order(ByteOrder.LITTLE_ENDIAN);
        		
        		// Facet Laden und in Datei schreiben.
    	        for(int i = 0; i < nMesh; i++)
    	        {
    	            final double[] adPos = adMPos[i];
    	            final int[] anFace = aanMFace[i];
    	            final int nStri = anMStri[i];
    	            for(int t = 0; t < anFace.length; t+=3)
    	            {
        	            // Berechnung der Facet-Normalen und Facet-Koordinaten.
        	            double dNorm_X, dNorm_Y, dNorm_Z;
        	            double v1x, v1y, v1z;
        	            double v2x, v2y, v2z;
        	            double v3x, v3y, v3z;
        	            {
        	                // Die Vertex Koordinaten holen.
        	            	final int i1 = anFace[t], i2 = anFace[t+1], i3 = anFace[t+2];
        	            	final int ms = nStri;

        	                v1x = adPos[i1*ms+0];
        	                v1y = adPos[i1*ms+1];
        	                v1z = adPos[i1*ms+2];

        	                v2x = adPos[i2*ms+0];
        	                v2y = adPos[i2*ms+1];
        	                v2z = adPos[i2*ms+2];

        	                v3x = adPos[i3*ms+0];
        	                v3y = adPos[i3*ms+1];
        	                v3z = adPos[i3*ms+2];

        	                // Berechnung der beiden Richtungsvektoren aus den drei Punkten.
        	                final double d1x = v2x - v1x;
        	                final double d1y = v2y - v1y;
        	                final double d1z = v2z - v1z;

        	                final double d2x = v3x - v1x;
        	                final double d2y = v3y - v1y;
        	                final double d2z = v3z - v1z;

        	                // Berechnung der Normale aus dem Kreuzprodukt beider Vektoren.
        	                dNorm_X = d1y*d2z - d1z*d2y;
        	                dNorm_Y = d1z*d2x - d1x*d2z;
        	                dNorm_Z = d1x*d2y - d1y*d2x;

        	                // Normalisierung der Normale.
        	                final double Nlen2 = dNorm_X * dNorm_X
        	                                   + dNorm_Y * dNorm_Y
        	                                   + dNorm_Z * dNorm_Z ;
        	                if(Nlen2 != 0.0)
        	                {
        		                final double Ninv= 1.0 / Math.sqrt(Nlen2);
        		                dNorm_X*= Ninv;
        		                dNorm_Y*= Ninv;
        		                dNorm_Z*= Ninv;
        	                }
        	            }

        	            // Vorbereitung des Facet zum schreiben.
        	            adFacet[ 0] = dNorm_X;
        	            adFacet[ 1] = dNorm_Y;
        	            adFacet[ 2] = dNorm_Z;
        	            adFacet[ 3] = v1x; adFacet[ 4] = v1y; adFacet[ 5] = v1z;
        	            adFacet[ 6] = v2x; adFacet[ 7] = v2y; adFacet[ 8] = v2z;
        	            adFacet[ 9] = v3x; adFacet[10] = v3y; adFacet[11] = v3z;
        	            
    		            // Facet umkodieren.
                        bbFacet.position(0);
                        // The position is reset to 0 for every facet and only 48 bytes are put, so
                        // the 2 attribute bytes at the end stay zero. The doubles are narrowed to
                        // 4-byte floats here.
                        for(int p = 0; p < adFacet.length; p++)
                        {
                            bbFacet.putFloat((float)adFacet[p]);                           
                        }
                        
    	                // Facet in Datei schreiben.
    	                oOutF.write(abFacet);
        	        }
    	        }
    	        oOutF.close();
    		}
        }
        catch(final Exception e)
        {
        	// Any exception ends the export with false, including an I/O error or an index out of
        	// range from inconsistent input arrays. Whatever was already written stays in the
        	// file.
        	e.printStackTrace();
        	return false;
        }
        return true;
	}
	
	// =========================================================================
	public static final boolean writeObj(final String sFile, final int nMesh, final double[][] adMPos, final int[][] aanMFace, final int[] anMFring, final int[] anMStri, final double[][] adMNorm, final double[][] adMColo)
    // =========================================================================
    {
    	// Writes all meshes into one OBJ file. First come all v lines, then all vn lines, then all
    	// f lines. Face indices of each mesh are shifted by the vertex count of the meshes before
    	// it, so the meshes share one global vertex list.
    	try
    	{
      		// Informationen fuer den Header sammeln.
    		final File oFile = new File(sFile);
    		// The file is opened with append set to false, so an existing file is overwritten.
    		final FileWriter oOutF = new FileWriter(oFile, false);
    		
    		int nVert = 0;
    		int nFace = 0;
    		int nRing = -1;
    		int nStri = -1;
    		for(int i = 0; i < nMesh; i++)
    		{
    			int nLocV = adMPos[i].length / anMStri[i];
    			
    			nVert += nLocV;
    			// Face count per mesh: ring size 3 or 4 means a flat index list, giving
    			// length/ring faces. Ring size 0 means a polygon list whose first element is the
    			// polygon count. Any other ring size counts no faces, and no f lines are written
    			// for it below.
    			nFace += ((anMFring[i] == 3 || anMFring[i] == 4) ? (aanMFace[i].length/anMFring[i]) : ((anMFring[i] == 0) ? aanMFace[i][0] : 0));
    			// Topology and dimension in the header come from the first mesh, more precisely
    			// the first value that is not negative.
    			if(nRing < 0) nRing = anMFring[i];
    			if(nStri < 0) nStri = anMStri[i];
    		}
	        oOutF.write("# " + oFile.getName() + '\n');
	        oOutF.write("# Generated by the QMSH-Kernel" + '\n');
	        oOutF.write("# Android Mobile-Editor: Version 0.1.7" + '\n');
	        oOutF.write("#   - vertex : " + nVert + '\n');
	        oOutF.write("#   - faces : " + nFace + '\n');
	        oOutF.write("#   - topology : " + nRing + " (" + (nRing == 3 ? "triangles" : (nRing == 4 ? "quads" : (nRing == 0 ? "polygons" : "points"))) + ")\n");
	        oOutF.write("#   - dimension : " + nStri + '\n');
	        oOutF.write("#   - normals : " + ((adMNorm == null) ? "none" : "per-vertex-NXYZ") + '\n');
	        oOutF.write("#   - colours : " + ((adMColo == null) ? "none" : "per-vertex-RGBA") + '\n');
			
			// Koordinaten und Farben der Vertices schreiben.
	        for(int i = 0; i < nMesh; i++)
	        {
	            final double[] adPos = adMPos[i];
	            final double[] adCol = (adMColo == null) ? null :  adMColo[i];
	            if(adCol == null)
	            {
		            for(int p = 0; p < adPos.length; p+=3)
		            {
	    	            oOutF.write("v " + adPos[p+0] + " " + adPos[p+1] + " " + adPos[p+2] + '\n');
		            }
	            }
	            else
	            {
		            for(int p = 0; p < adPos.length/3; p++)
		            {
		            	final int nXyz = p*3;
		            	final double X = adPos[nXyz+0];
		            	final double Y = adPos[nXyz+1];
		            	final double Z = adPos[nXyz+2];
		            	// Colours are RGBA with four doubles per vertex, while positions are read
		            	// three at a time. Vertex p therefore uses colour index p*4 and position
		            	// index p*3.
		            	final int    nClr = p*4;
		            	final double R = adCol[nClr+0];
		            	final double G = adCol[nClr+1];
		            	final double B = adCol[nClr+2];
		            	final double A = adCol[nClr+3];
	    	            oOutF.write("v " + X + " " + Y + " " + Z + " " + R + " " + G + " " + B + " " + A + '\n');
		            }
	            }
	        }
	        
	        // Normalen der Vertices schreiben.
	        for(int i = 0; i < nMesh; i++)
	        {
	            final double[] adNorm = (adMNorm == null) ? null : adMNorm[i];
	            if(adNorm == null) continue;
	            for(int n = 0; n < adNorm.length; n+=3)
	            {
	            	oOutF.write("vn " + adNorm[n+0] + " " + adNorm[n+1] + " " + adNorm[n+2] + '\n');
	            }
	        }
	        
	        // Facets schreiben.
	        int nOffs = 0;
	        for(int i = 0; i < nMesh; i++)
	        {
	            final double[] adPos = adMPos[i];
	            final double[] adNorm = (adMNorm == null) ? null : adMNorm[i];
	            final int[] anFace = aanMFace[i];
	            final int nLocRing = anMFring[i];
	            final int nLocStri = anMStri[i];
	            if(adNorm == null)
	            {
		            if(nLocRing == 3)
		            {
		                // Dreiecke
			            for(int t = 0; t < anFace.length; t+=3)
			            {
		    	            // OBJ indices start at 1, so each local 0-based index gets +1 plus the
		    	            // offset of the preceding meshes.
		    	            oOutF.write("f " + (anFace[t+0]+1+nOffs) + " " + (anFace[t+1]+1+nOffs) + " " + (anFace[t+2]+1+nOffs) + '\n');
			            }
		            }
		            else if(nLocRing == 4)
		            {
		                // Vierecke
			            for(int t = 0; t < anFace.length; t+=4)
			            {
		    	            oOutF.write("f " + (anFace[t+0]+1+nOffs) + " " + (anFace[t+1]+1+nOffs) + " " + (anFace[t+2]+1+nOffs) + " " + (anFace[t+3]+1+nOffs) + '\n');
			            }
		            }
		            else if(nLocRing == 0)
		            {
		                // Polygone
		            	final int nPols = anFace[0];
		            	// Polygon layout: {nPols, size_0 … size_nPols-1, indices…}. The first
		            	// polygon's indices start at nPols+1, and f advances by each size.
		            	// Example: {2, 3, 4, a,b,c, d,e,f,g} gives a triangle a b c and a quad d e
		            	// f g.
		            	for(int k = 0, f = nPols+1; k < nPols; f+=anFace[k+1], k++)
		            	{
		            		oOutF.write("f");
		            		for(int t = 0; t < anFace[k+1]; t++)
		            		{
		            			oOutF.write(" " + (anFace[f+t]+1+nOffs));
		            		}
		            		oOutF.write('\n');
		            	}
		            }
	            }
	            else
	            {
		            if(nLocRing == 3)
		            {
		                // Dreiecke
			            for(int t = 0; t < anFace.length; t+=3)
			            {
		            		final int n0 = anFace[t+0]+1+nOffs;
		            		final int n1 = anFace[t+1]+1+nOffs;
		            		final int n2 = anFace[t+2]+1+nOffs;
		    	            // v//vn form with an empty texture slot. The vertex number doubles as
		    	            // the normal number because the vn lines follow the same mesh and
		    	            // vertex order as the v lines.
		    	            oOutF.write("f " + n0 + "//" + n0 + " " + n1 + "//" + n1 + " " + n2 + "//" + n2 + '\n');
			            }
		            }
		            else if(nLocRing == 4)
		            {
		                // Vierecke
			            for(int t = 0; t < anFace.length; t+=4)
			            {
		            		final int n0 = anFace[t+0]+1+nOffs;
		            		final int n1 = anFace[t+1]+1+nOffs;
		            		final int n2 = anFace[t+2]+1+nOffs;
		            		final int n3 = anFace[t+3]+1+nOffs;
		    	            oOutF.write("f " + n0 + "//" + n0 + " " + n1 + "//" + n1 + " " + n2 + "//" + n2 + " " + n3 + "//" + n3 + '\n');
			            }
		            }
		            else if(nLocRing == 0)
		            {
		                // Polygone
		            	final int nPols = anFace[0];
		            	for(int k = 0, f = nPols+1; k < nPols; f+=anFace[k+1], k++)
		            	{
		            		oOutF.write("f");
		            		for(int t = 0; t < anFace[k+1]; t++)
		            		{
		                		final int n0 = anFace[f+t]+1+nOffs;
		            			oOutF.write(" " + n0 + "//" + n0);
		            		}
		            		oOutF.write('\n');
		            	}
		            }
	            }
	            // Example: if mesh 0 has 10 vertices, index 0 of mesh 1 is written as 11 here (10
	            // + 1).
	            nOffs += (adPos.length / nLocStri);
	        }
	        oOutF.close();
	        return true;
	    }
	        
	    catch(final Exception e)
	    {
	        // Bei Fehler false zurückgeben.
	    	e.printStackTrace();
	    	return false;
	    }
	}
    
	// =========================================================================
	public static final boolean writePly(final String sFile, final int nMesh, final double[][] adMPos, final int[][] aanMFace, final int[] anMFring, final int[] anMStri, final double[][] adMNorm, final double[][] adMColo, final boolean bBinary)
    // =========================================================================
    {
    	// Writes all meshes into one PLY file, as ASCII or as little-endian binary. The header
    	// text is built once and used for both variants. Unlike OBJ, the face indices are 0-based,
    	// shifted only by the vertex count of the preceding meshes.
    	try
    	{
    		// Informationen fuer den Header sammeln.
    		final File oFile = new File(sFile);
    		
    		int nVert = 0;
    		int nFace = 0;
    		int nRing = -1;
    		int nStri = -1;
    		for(int i = 0; i < nMesh; i++)
    		{
    			int nLocV = adMPos[i].length / anMStri[i];
    			
    			nVert += nLocV;
    			nFace += ((anMFring[i] == 3 || anMFring[i] == 4) ? (aanMFace[i].length/anMFring[i]) : ((anMFring[i] == 0) ? aanMFace[i][0] : 0));
    			if(nRing < 0) nRing = anMFring[i];
    			if(nStri < 0) nStri = anMStri[i];
    		}
    		String sHead =
    				"comment "+oFile.getName()+"\n"+
    				"comment Generated by the QMSH-Kernel\n"+
			        "comment Android Mobile-Editor: Version 0.1.7" + '\n'+
			        "comment   - vertex : "+nVert+"\n"+
	    	        "comment   - faces : "+nFace+"\n"+
      		        "comment   - topology : "+nRing+" (" + (nRing == 3 ? "triangles" : (nRing == 4 ? "quads" : (nRing == 0 ? "polygons" : "points"))) + ")\n"+
    		        "comment   - dimension : "+nStri+"\n"+
	    	        "comment   - normals : "+((adMNorm == null) ? "none" : "per-vertex-NXYZ")+'\n'+
    		        "comment   - colours : "+((adMColo == null) ? "none" : "per-vertex-RGBA")+'\n';
    		
    		// The property order x y z [nx ny nz] [red green blue alpha] must match the order in
    		// which every vertex record is written below. A reader maps the values by this order
    		// alone.
    		String sVdef = "element vertex "+nVert+"\n"+
    		               "property double x\n"+
  		      			   "property double y\n"+
  						   "property double z\n";
    		if(adMNorm != null)
    		{
    			sVdef+="property double nx\n"+
      		               "property double ny\n"+
      		               "property double nz\n";
    		}
    		if(adMColo != null)
    		{
    			sVdef+="property uchar red\n"+
	  		  		   "property uchar green\n"+
	  		  		   "property uchar blue\n"+
	  		  		   "property uchar alpha\n";
    		}
		    // "list int int" means each face record is a 4-byte count followed by that many 4-byte
		    // indices. Both the ASCII lines and the binary records follow this layout.
		    sVdef+= "element face "+nFace+"\n"+
					"property list int int vertex_index\n"+
		    		"end_header\n";
    		if(bBinary != true)
    		{	// Text-Format
    	    		final FileWriter oOutF = new FileWriter(oFile, false);
		    		oOutF.write("ply\n");
		    		oOutF.write("format ascii 1.0\n");
	    	        oOutF.write(sHead);
	    	        oOutF.write(sVdef);
	                
	    	        final StringBuilder sBuff = new StringBuilder();
	    	        for(int i = 0; i < nMesh; i++)
	    	        {
	    	            final double[] adPos = adMPos[i];
    		            final double[] adNorm = (adMNorm == null) ? null : adMNorm[i];
    		            final double[] adColo = (adMColo == null) ? null : adMColo[i];
    		            final int nLocStri = anMStri[i];
    		            final int nCoun = adPos.length/nLocStri;
    		            if(adNorm == null && adColo == null)
        	            {
    		            	for(int p = 0; p < adPos.length; p+=3)
    			            {
    		            		sBuff.replace(0, sBuff.length(), "");
    		            		sBuff.trimToSize();
    		            		sBuff.append(adPos[p+0]);
    		            		sBuff.append(" ");
    		            		sBuff.append(adPos[p+1]);
    		            		sBuff.append(" ");
    		            		sBuff.append(adPos[p+2]);
    		            		sBuff.append("\n");
    		            		oOutF.write(sBuff.toString());
    			            }

        	            }
        	            else if(adNorm != null && adColo == null)
        	            {
        	            	for(int p = 0; p < adPos.length; p+=3)
    			            {
    		            		sBuff.replace(0, sBuff.length(), "");
    		            		sBuff.trimToSize();
    		            		sBuff.append(adPos[p+0]);
    		            		sBuff.append(" ");
    		            		sBuff.append(adPos[p+1]);
    		            		sBuff.append(" ");
    		            		sBuff.append(adPos[p+2]);
    		            		sBuff.append(" ");
    		            		sBuff.append(adNorm[p+0]);
    		            		sBuff.append(" ");
    		            		sBuff.append(adNorm[p+1]);
    		            		sBuff.append(" ");
    		            		sBuff.append(adNorm[p+2]);
    		            		sBuff.append("\n");
    		            		oOutF.write(sBuff.toString());
    			            }
	        	        }
        	            else if(adNorm == null && adColo != null)
        	            {
    		            	for(int p = 0; p < nCoun; p++)
    			            {
    		            		final int nLoc = p*3;
			            		final double X = adPos[nLoc+0];
			            		final double Y = adPos[nLoc+1];
			            		final double Z = adPos[nLoc+2];
    		            		final int nClo = p*4;
			            		final double R = adColo[nClo+0];
			            		final double G = adColo[nClo+1];
			            		final double B = adColo[nClo+2];
			            		final double A = adColo[nClo+3];
			            	
    		            		sBuff.replace(0, sBuff.length(), "");
    		            		sBuff.trimToSize();
    		            		sBuff.append(X);
    		            		sBuff.append(" ");
    		            		sBuff.append(Y);
    		            		sBuff.append(" ");
    		            		sBuff.append(Z);
    		            		sBuff.append(" ");
    		            		// Colours are stored as 0..1 and scaled to the declared uchar
    		            		// range by truncation, e.g. 1.0 gives 255 and 0.5 gives 127.
    		            		sBuff.append((int)(R*0xFF));
    		            		sBuff.append(" ");
    		            		sBuff.append((int)(G*0xFF));
    		            		sBuff.append(" ");
    		            		sBuff.append((int)(B*0xFF));
    		            		sBuff.append(" ");
    		            		sBuff.append((int)(A*0xFF));
    		            		sBuff.append("\n");
    		            		oOutF.write(sBuff.toString());
    			            }
        	            }
        	            else if(adNorm != null && adColo != null)
        	            {
    		            	for(int p = 0; p < nCoun; p++)
    			            {
    		            		final int    nPos = p*3;
			            		final double X = adPos[nPos+0];
			            		final double Y = adPos[nPos+1];
			            		final double Z = adPos[nPos+2];
    		            		final int    nClo = p*4;
			            		final double R = adColo[nClo+0];
			            		final double G = adColo[nClo+1];
			            		final double B = adColo[nClo+2];
			            		final double A = adColo[nClo+3];
			            	
    		            		sBuff.replace(0, sBuff.length(), "");
    		            		sBuff.trimToSize();
    		            		sBuff.append(X);
    		            		sBuff.append(" ");
    		            		sBuff.append(Y);
    		            		sBuff.append(" ");
    		            		sBuff.append(Z);
    		            		sBuff.append(" ");
    		            		sBuff.append(adNorm[nPos+0]);
    		            		sBuff.append(" ");
    		            		sBuff.append(adNorm[nPos+1]);
    		            		sBuff.append(" ");
    		            		sBuff.append(adNorm[nPos+2]);
    		            		sBuff.append(" ");
    		            		sBuff.append((int)(R*0xFF));
    		            		sBuff.append(" ");
    		            		sBuff.append((int)(G*0xFF));
    		            		sBuff.append(" ");
    		            		sBuff.append((int)(B*0xFF));
    		            		sBuff.append(" ");
    		            		sBuff.append((int)(A*0xFF));
    		            		sBuff.append("\n");
    		            		oOutF.write(sBuff.toString());
    			            }

        	            }
        	        }
    	        
    	        	int nOffs = 0;
	    	        for(int i = 0; i < nMesh; i++)
	    	        {
	    	            final double[] adPos = adMPos[i];
	    	            final int[] anFace = aanMFace[i];
	    	            final int nLocRing = anMFring[i];
	    	            final int nLocStri = anMStri[i];
	    	            // Number of faces in this mesh: for polygons it is the leading count,
	    	            // otherwise the flat length divided by the ring size.
	    	            final int nCoun = (nLocRing == 0) ? anFace[0] : anFace.length/nLocRing;

	    	            // Facets schreiben.
	    	            if(nLocRing == 3)
                    	{
        	                // Dreiecke
    			            for(int t = 0; t < anFace.length; t+=3)
    			            {
	    			            sBuff.replace(0, sBuff.length(), "");
	    			            sBuff.trimToSize();
	    			            sBuff.append("3 ");
	    			            // PLY indices are 0-based, so only the offset of the preceding
	    			            // meshes is added.
	    			            sBuff.append(anFace[t+0]+nOffs);
	    			            sBuff.append(" ");
	    			            sBuff.append(anFace[t+1]+nOffs);
	    			            sBuff.append(" ");
	    			            sBuff.append(anFace[t+2]+nOffs);
	    			            sBuff.append("\n");
	    			            oOutF.write(sBuff.toString());
	    			        }
                    	}
                    	else if(nLocRing == 4)
                    	{
                            // Vierecke
    			            for(int t = 0; t < anFace.length; t+=4)
    			            {
	    			            sBuff.replace(0, sBuff.length(), "");
	    			            sBuff.trimToSize();
	    			            sBuff.append("4 ");
	    			            sBuff.append(anFace[t+0]+nOffs);
	    			            sBuff.append(" ");
	    			            sBuff.append(anFace[t+1]+nOffs);
	    			            sBuff.append(" ");
	    			            sBuff.append(anFace[t+2]+nOffs);
	    			            sBuff.append(" ");
	    			            sBuff.append(anFace[t+3]+nOffs);
	    			            sBuff.append("\n");
	    			            oOutF.write(sBuff.toString());
	    			        }
                    	}	                    	
                    	else if(nLocRing == 0)
                    	{
                            // Polygone
                        	// Faces basierend auf den Ringen laden.
                        	final int nPols = nCoun;
                        	// Same polygon layout as in OBJ. Each line starts with the polygon
                        	// size, as the list property requires.
                        	for(int k = 0, n = nPols+1; k < nPols; n+=anFace[k+1], k++)
                        	{
    	    		            sBuff.replace(0, sBuff.length(), "");
    	    		            sBuff.trimToSize();
    	    		            sBuff.append(anFace[k+1]);
                        		for(int t = 0; t < anFace[k+1]; t++)
                        		{
        	    		            sBuff.append(" ");
        	    		            sBuff.append(anFace[n+t]+nOffs);
                        		}
	    			            sBuff.append("\n");
	    			            oOutF.write(sBuff.toString());
                        	}
                    	}

	    	            // Offset mitzaehlen ...
	    	            nOffs += (adPos.length / nLocStri);
	    	        }

	    	        oOutF.close();    			
			}
    		else
    		{	// Binaer-Format (little-endian)
        		final FileOutputStream oOutF = new FileOutputStream(oFile, false);

        		// Datei-Header text
        		oOutF.write("ply\n".getBytes());
        		// The declared little-endian format must match the byte order of every ByteBuffer
        		// used below.
        		oOutF.write("format binary_little_endian 1.0\n".getBytes());
        		oOutF.write(sHead.getBytes());
        		oOutF.write(sVdef.getBytes());

        		// Variablen-Deklarationen
        		int nMXyz = (adMNorm != null) ? (3 + 3) : 3;
        		// With normals a vertex record is 6 doubles (48 bytes), otherwise 3 doubles (24
        		// bytes). Both are little-endian, as declared by "property double".
        		double[] adV3 = new double[nMXyz];
        		byte[] abV3 = new byte[8 * nMXyz];
        		ByteBuffer bbV3 = ByteBuffer.wrap(abV3).order(ByteOrder.LITTLE_ENDIAN);
        		byte[] abClr = (adMColo != null) ? new byte[4] : null;

        		// Vertex-Koordinaten, Normalen und Farben (optional) schreiben
    			final boolean bNorm = (adMNorm != null);
    			final boolean bColo = (adMColo != null);
        	    for(int i = 0; i < nMesh; i++)
        	    {
        	    	final double[] adPosi = adMPos[i];
        	    	final double[] adNormi = bNorm ? adMNorm[i] : null;
        	    	final double[] adColi = bColo ? adMColo[i] : null;
        	    	final int nMsh = anMStri[i];
        	    	final int nSte = adPosi.length/nMsh;
        	    	
        	    	if(adNormi == null && adColi == null)
        	    	{
		    	        for(int p = 0; p < nSte; p++)
		    	        {
		    	        	final int nPos = p*3;
		    	        	
		    	            adV3[0] = adPosi[nPos+0];
		    	            adV3[1] = adPosi[nPos+1];
		    	            adV3[2] = adPosi[nPos+2];

				            // Vertex-Daten in einen zusammenhaengenden Speicherbereich kodieren.
		                    bbV3.position(0);
		                    for(int n = 0; n < adV3.length; n++)
		                    {
		                    	bbV3.putDouble(adV3[n]); 	// little-endian
		                    }

		                    // Vertex-Daten in Datei schreiben.
		    		        oOutF.write(abV3);
		    	        }
        	    		
        	    	}
        	    	else if(adNormi != null && adColi != null)
        	    	{
		    	        for(int p = 0; p < nSte; p++)
		    	        {
		    	        	final int nPos = p*3;
		    	        	
		                	// X,Y,Z,N1X,N1Y,N1Z in Array ablegen.
		                    adV3[0] = adPosi[nPos+0];
		                    adV3[1] = adPosi[nPos+1];
		                    adV3[2] = adPosi[nPos+2];
		                    adV3[3] = adNormi[nPos+0];
		                    adV3[4] = adNormi[nPos+1];
		                    adV3[5] = adNormi[nPos+2];

				            // Vertex-Daten in einen zusammenhaengenden Speicherbereich kodieren.
		                    bbV3.position(0);
		                    for(int n = 0; n < adV3.length; n++)
		                    {
		                    	bbV3.putDouble(adV3[n]); 	// little-endian
		                    }

		                    // Vertex-Daten in Datei schreiben.
		    		        oOutF.write(abV3);

		                    // Dann kommt noch die Farben-Info ...
		                    final int nClr = p*4;
	                		// Only the low 8 bits are kept, so 255 becomes the byte 0xFF. Java's
	                		// byte is signed, but readers treat it as an unsigned uchar.
	                		abClr[0] = (byte)((int)(adColi[nClr+0]*0xFF)&0xFF);
	                		abClr[1] = (byte)((int)(adColi[nClr+1]*0xFF)&0xFF);
	                		abClr[2] = (byte)((int)(adColi[nClr+2]*0xFF)&0xFF);
	                		abClr[3] = (byte)((int)(adColi[nClr+3]*0xFF)&0xFF);

		    		        // The colour bytes come right after the doubles of the same vertex,
		    		        // matching the header's property order.
		    		        oOutF.write(abClr);
		    	        }
        	    	}
        	    	else if(adNormi != null && adColi == null)
        	    	{
		    	        for(int p = 0; p < nSte; p++)
		    	        {
		    	        	final int nPos = p*3;
		    	        	
		                	// X,Y,Z,N1X,N1Y,N1Z in Array ablegen.
		                    adV3[0] = adPosi[nPos+0];
		                    adV3[1] = adPosi[nPos+1];
		                    adV3[2] = adPosi[nPos+2];
		                    adV3[3] = adNormi[nPos+0];
		                    adV3[4] = adNormi[nPos+1];
		                    adV3[5] = adNormi[nPos+2];

				            // Vertex-Daten in einen zusammenhaengenden Speicherbereich kodieren.
		                    bbV3.position(0);
		                    for(int n = 0; n < adV3.length; n++)
		                    {
		                    	bbV3.putDouble(adV3[n]); 	// little-endian
		                    }

		                    // Vertex-Daten in Datei schreiben.
		    		        oOutF.write(abV3);
		    	        }
        	    	}
        	    	else if(adNormi == null && adColi != null)
        	    	{
		    	        for(int p = 0; p < nSte; p++)
		    	        {
		    	        	final int nPos = p*3;
		    	        	
		    	            adV3[0] = adPosi[nPos+0];
		    	            adV3[1] = adPosi[nPos+1];
		    	            adV3[2] = adPosi[nPos+2];

				            // Vertex-Daten in einen zusammenhaengenden Speicherbereich kodieren.
		                    bbV3.position(0);
		                    for(int n = 0; n < adV3.length; n++)
		                    {
		                    	bbV3.putDouble(adV3[n]); 	// little-endian
		                    }

		                    // Vertex-Daten in Datei schreiben.
		    		        oOutF.write(abV3);
		    		        
		                    // Dann kommt noch die Farben-Info ...
		                    final int nClr = p*4;
	                		abClr[0] = (byte)((char)(adColi[nClr+0]*0xFF)&0xFF);
	                		abClr[1] = (byte)((char)(adColi[nClr+1]*0xFF)&0xFF);
	                		abClr[2] = (byte)((char)(adColi[nClr+2]*0xFF)&0xFF);
	                		abClr[3] = (byte)((char)(adColi[nClr+3]*0xFF)&0xFF);
	    		        
		    		        oOutF.write(abClr);
		    	        }
        	    	}
        	    }

        	    // Faces-Indizes schreiben.
        	    int nOffs = 0;
        	    for(int i = 0; i < nMesh; i++)
        	    {
            	    final double[] adPosi = adMPos[i];
            	    final int[] anFace = aanMFace[i];
            	    final int nLocRing = anMFring[i];
            	    final int nLocStri = anMStri[i];
    	            final int nNumI = (nLocRing == 0) ? anFace[0] : anFace.length/nLocRing;
            	    if(nLocRing == 3)
            	    {
    	                // Dreiecke
                	    final int[] anIdx = new int[1 + 3];
                		// A triangle record is 16 bytes: the count 3 and three indices, each a
                		// 4-byte int.
                		byte[] abIdx = new byte[4 * 4];
                		ByteBuffer bbIdx = ByteBuffer.wrap(abIdx).order(ByteOrder.LITTLE_ENDIAN);
    		            for(int t = 0; t < anFace.length; t+=3)
    		            {
    		            	// Dreiecks-Knoten-Indizes in Array ablegen.
                            anIdx[0] = 3;	// Dreiecke
    		            	anIdx[1] = anFace[t+0]+nOffs;
    		            	anIdx[2] = anFace[t+1]+nOffs;
    		            	anIdx[3] = anFace[t+2]+nOffs;

                            // Knoten-Indizes in einen zusammenhaengenden Speicherbereich kodieren.
                            bbIdx.position(0);
                            for(int n = 0; n < anIdx.length; n++)
                            {
                            	bbIdx.putInt(anIdx[n]); 	// little-endian
                            }

                            // Knoten-Indizes in Datei schreiben.
        		            oOutF.write(abIdx);
    		            }
            	    }
            	    else if(nLocRing == 4)
            	    {
    	                // Vierecke
                	    final int[] anIdx = new int[1 + 4];
                		// A quad record is 20 bytes: the count 4 and four indices.
                		byte[] abIdx = new byte[4 * 5];
                		ByteBuffer bbIdx = ByteBuffer.wrap(abIdx).order(ByteOrder.LITTLE_ENDIAN);
    		            for(int t = 0; t < anFace.length; t+=4)
    		            {
    		            	// Vierecks-Knoten-Indizes in Array ablegen.
                            anIdx[0] = 4;	// Vierecke
    		            	anIdx[1] = anFace[t+0]+nOffs;
    		            	anIdx[2] = anFace[t+1]+nOffs;
    		            	anIdx[3] = anFace[t+2]+nOffs;
    		            	anIdx[4] = anFace[t+3]+nOffs;

                            // Knoten-Indizes in einen zusammenhaengenden Speicherbereich kodieren.
                            bbIdx.position(0);
                            for(int n = 0; n < anIdx.length; n++)
                            {
                            	bbIdx.putInt(anIdx[n]); 	// little-endian
                            }

                            // Knoten-Indizes in Datei schreiben.
        		            oOutF.write(abIdx);
    		            }
            	    }
            	    else if(nLocRing == 0)
            	    {
	                    // Polygone
                    	int nPols = nNumI;
                    	byte[] abNu = new byte[4];
                    	ByteBuffer bbNu = ByteBuffer.wrap(abNu).order(ByteOrder.LITTLE_ENDIAN);

                    	// Faces basierend auf den Ringen laden.
                    	for(int k = 0, n = nPols+1; k < nPols; k++)
                    	{
                    		// n starts at the first index after the size table and advances once
                    		// per index written, so it walks through all polygons in order.
                    		int nSize = anFace[k+1];
                    		
                    		// Schreibe Polygon-Groesse
                            bbNu.position(0);
                            bbNu.putInt(nSize);

                            // Schreibe Polygon-Groesse in Datei
                            oOutF.write(abNu);
    		                
                    		// Knoten-Indizes eines Faces auslesen und in Datei ablegen.
                    		for(int t = 0; t < nSize; t++, n++)
                    		{
                                bbNu.position(0);
                                bbNu.putInt(anFace[n] + nOffs);
                                oOutF.write(abNu);
                    		}
                    	}
    	            }
            	    nOffs += (adPosi.length / nLocStri);
        	    }
        	    
        	    oOutF.close();
    		}
        }
        catch(final Exception e)
        {
        	e.printStackTrace();
        	return false;
        }
        return true;
	}

	// ====================================================================================================
	public static final boolean writeOff(final String sFile, final int nMesh, final double[][] adMPos, final int[][] aanMFace,
			 final int[] anMFring, final int[] anMStri, final double[][] adMNorm, final double[][] adMColo)
	// ====================================================================================================
	{
		// Writes all meshes into one OFF-family text file. The keyword, the comment lines and the
		// count line come first, then all vertices, then all faces with 0-based indices shifted
		// per mesh.
		try
		{
			final StringBuilder sBuff = new StringBuilder();
			final File oFile = new File(sFile);

			// Informationen fuer den Header sammeln.
    		int nVert = 0;
    		int nFace = 0;
    		int nRing = -1;
    		int nStri = -1;
    		for(int i = 0; i < nMesh; i++)
    		{
    			int nLocV = adMPos[i].length / anMStri[i];
    			
    			nVert += nLocV;
    			nFace += ((anMFring[i] == 3 || anMFring[i] == 4) ? (aanMFace[i].length/anMFring[i]) : ((anMFring[i] == 0) ? aanMFace[i][0] : 0));
    			if(nRing < 0) nRing = anMFring[i];
    			if(nStri < 0) nStri = anMStri[i];
    		}
    		
    		final FileWriter oOutF = new FileWriter(oFile, false);
	        // The keyword tells readers which optional fields follow the position on each vertex
	        // line: N for three normal values, C for colour values.
	        if(adMNorm == null && adMColo == null)
	        {
	        	oOutF.write("OFF"+'\n');
	        }
	        else if(adMNorm != null && adMColo == null)
	        {
	        	oOutF.write("NOFF"+'\n');
	        }
	        else if(adMNorm == null && adMColo != null)
	        {
	        	oOutF.write("COFF"+'\n');
	        }
	        else if(adMNorm != null && adMColo != null)
	        {
	        	oOutF.write("CNOFF"+'\n');
	        }
	        oOutF.write("# " + oFile.getName() + '\n');
	        oOutF.write("# Generated by the QMSH-Kernel" + '\n');
	        oOutF.write("# Android Mobile-Editor: Version 0.1.7" + '\n');
	        oOutF.write("#   - vertex : " + nVert + '\n');
	        oOutF.write("#   - faces : " + nFace + '\n');
	        oOutF.write("#   - topology : " + nRing + " (" + (nRing == 3 ? "triangles" : (nRing == 4 ? "quads" : (nRing == 0 ? "polygons" : "points"))) + ")\n");
	        oOutF.write("#   - dimension : " + nStri + '\n');
	        oOutF.write("#   - normals : " + ((adMNorm == null) ? "none" : "per-vertex-NXYZ") + '\n');
	        oOutF.write("#   - colours : " + ((adMColo == null) ? "none" : "per-vertex-RGBA") + '\n');
	        // The count line is vertices, faces, edges. The edge count may be 0, and readers take
	        // the vertex and face blocks from the first two numbers.
	        oOutF.write(nVert + " " + nFace + " 0\n");
	        
	        // Write Vertices
	        for(int i = 0; i < nMesh; i++)
    	    {
    	    	final double[] adPosi = adMPos[i];
    	    	final double[] adNormi = adMNorm == null ? null : adMNorm[i];
    	    	final double[] adColi = adMColo == null ? null : adMColo[i];
    	    	
    	    	if(adNormi == null && adColi == null)
    	    	{
		    	    for(int p = 0; p < adPosi.length; p+=3)
		    	    {
			    		sBuff.replace(0, sBuff.length(), "");
        	            sBuff.trimToSize();
			    		sBuff.append(adPosi[p+0]);
			    		sBuff.append(" ");
			    		sBuff.append(adPosi[p+1]);
			    		sBuff.append(" ");
			    		sBuff.append(adPosi[p+2]);
			    		sBuff.append("\n");
		    			oOutF.write(sBuff.toString());
		    	    }
    	    	}
    	    	else if(adNormi == null && adColi != null)
    	    	{
		    	    for(int p = 0; p < adPosi.length; p+=3)
		    	    {
			    		sBuff.replace(0, sBuff.length(), "");
        	            sBuff.trimToSize();
			    		// Vertex number times 4 gives the colour start. Example: p = 6 is vertex
			    		// 2, so its colour starts at 8.
			    		final int nClo = p/3*4;
			    		sBuff.append(adPosi[p+0]);
			    		sBuff.append(" ");
			    		sBuff.append(adPosi[p+1]);
			    		sBuff.append(" ");
			    		sBuff.append(adPosi[p+2]);
			    		sBuff.append(" ");
			    		// Colours are written as the stored doubles, without scaling to 0..255.
			    		sBuff.append(adColi[nClo+0]);
			    		sBuff.append(" ");
			    		sBuff.append(adColi[nClo+1]);
			    		sBuff.append(" ");
			    		sBuff.append(adColi[nClo+2]);
			    		sBuff.append(" ");
			    		sBuff.append(adColi[nClo+3]);
			    		sBuff.append("\n");					
		    			oOutF.write(sBuff.toString());
		    	    }
    	    	}
    	    	else if(adNormi != null && adColi == null)
    	    	{
		    	    for(int p = 0; p < adPosi.length; p+=3)
		    	    {
			    		sBuff.replace(0, sBuff.length(), "");
        	            sBuff.trimToSize();
			    		sBuff.append(adPosi[p+0]);
			    		sBuff.append(" ");
			    		sBuff.append(adPosi[p+1]);
			    		sBuff.append(" ");
			    		sBuff.append(adPosi[p+2]);
			    		sBuff.append(" ");
			    		sBuff.append(adNormi[p+0]);
			    		sBuff.append(" ");
			    		sBuff.append(adNormi[p+1]);
			    		sBuff.append(" ");
			    		sBuff.append(adNormi[p+2]);
			    		sBuff.append("\n");					
		    			oOutF.write(sBuff.toString());
		    	    }
    	    	}
    	    	else if(adNormi != null && adColi != null)
    	    	{
		    	    for(int p = 0; p < adPosi.length; p+=3)
		    	    {
			    		sBuff.replace(0, sBuff.length(), "");
        	            sBuff.trimToSize();
			    		final int nClo = p/3*4;
			    		sBuff.append(adPosi[p+0]);
			    		sBuff.append(" ");
			    		sBuff.append(adPosi[p+1]);
			    		sBuff.append(" ");
			    		sBuff.append(adPosi[p+2]);
			    		sBuff.append(" ");
			    		sBuff.append(adNormi[p+0]);
			    		sBuff.append(" ");
			    		sBuff.append(adNormi[p+1]);
			    		sBuff.append(" ");
			    		sBuff.append(adNormi[p+2]);
			    		sBuff.append(" ");
			    		sBuff.append(adColi[nClo+0]);
			    		sBuff.append(" ");
			    		sBuff.append(adColi[nClo+1]);
			    		sBuff.append(" ");
			    		sBuff.append(adColi[nClo+2]);
			    		sBuff.append(" ");
			    		sBuff.append(adColi[nClo+3]);
			    		sBuff.append("\n");					
		    			oOutF.write(sBuff.toString());
		    	    }
    	    	}
    	    }
	        
	        int nOffs = 0;
	        for(int i = 0; i < nMesh; i++)
	        {
	            final double[] adPos = adMPos[i];
	            final int[] anFace = aanMFace[i];
	            final int nLocRing = anMFring[i];
	            final int nLocStri = anMStri[i];

	            // Facets schreiben.
	            if(nLocRing == 0)
            	{
                    // Polygone
                	// Faces basierend auf den Ringen laden.
                	final int nPols = anFace[0];
                	// n starts right after the size table {nPols, sizes…} and advances with each
                	// index, continuing from one polygon to the next.
                	for(int k = 0, n = nPols+1; k < nPols; k++)
                	{
			            sBuff.replace(0, sBuff.length(), "");
			            sBuff.trimToSize();
			            sBuff.append(anFace[k+1]);
                		for(int t = 0; t < anFace[k+1]; n++, t++)
                		{
    			            sBuff.append(" ");
    			            sBuff.append(anFace[n]+nOffs);
                		}
        			    sBuff.append("\n");
            			oOutF.write(sBuff.toString());
                	}
            	}
	            else if(nLocRing == 4)
            	{
                    // Vierecke
                    for(int t = 0; t < anFace.length; t+=4)
                    {
			            sBuff.replace(0, sBuff.length(), "");
			            sBuff.trimToSize();
			            sBuff.append("4 ");
			            sBuff.append(anFace[t+0]+nOffs);
			            sBuff.append(" ");
			            sBuff.append(anFace[t+1]+nOffs);
			            sBuff.append(" ");
			            sBuff.append(anFace[t+2]+nOffs);
			            sBuff.append(" ");
			            sBuff.append(anFace[t+3]+nOffs);
			            sBuff.append("\n");
            			oOutF.write(sBuff.toString());
                    }
            	}
	            else if(nLocRing == 3)
            	{
		            // Dreiecke
		            for(int t = 0; t < anFace.length; t+=3)
		            {
			            sBuff.replace(0, sBuff.length(), "");
			            sBuff.trimToSize();
		            	sBuff.append("3 ");
		            	sBuff.append(anFace[t+0]+nOffs);
		            	sBuff.append(" ");
		            	sBuff.append(anFace[t+1]+nOffs);
		            	sBuff.append(" ");
		            	sBuff.append(anFace[t+2]+nOffs);
		            	sBuff.append("\n");
            			oOutF.write(sBuff.toString());
		            }
            	}

	            // Offset mitzaehlen ...
	            nOffs += (adPos.length/nLocStri);
	        }
	        
	        oOutF.close();
		}
		catch(final Exception e)
		{
        	e.printStackTrace();
        	return false;
        }
        return true;
	}
}
