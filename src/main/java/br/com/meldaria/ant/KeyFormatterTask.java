/*
 * Reads text from a file or from an inline attribute, encodes or decodes it with KeyFormatter
 * using an optional salt, and stores the result in an Ant property or a file. Ant fills the fields
 * through the setters before calling execute. execute checks that a source, a destination and a
 * valid operation are all set, then reads, transforms and writes. When both are given, fromFile
 * wins over text and destProperty wins over toFile.
 */
package br.com.meldaria.ant;

import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.skw.environment.utils.KeyFormatter;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class KeyFormatterTask extends Task {

    private String fromFile;
    private String toFile;

    
    private String text;
    
    private String destProperty;
    
    private String salt; 

    private String operation;

    public void setFromFile(String fromFile) {
        this.fromFile = fromFile;
    }

    public void setToFile(String toFile) {
        this.toFile = toFile;
    }
    
    public void setSalt(String salt) {
    	this.salt = salt;
    }
    
    public void setOperation(String operation) {
        this.operation = operation;
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    public void setDestProperty(String destProperty) {
        this.destProperty = destProperty;
    }

    @Override
    public void execute() throws BuildException {
        InputStream in = null;
        try {
        	// Empty strings count as unset throughout, because every check goes through
        	// getEmptyAsNull.
        	if(StringUtils.getEmptyAsNull(fromFile) == null && StringUtils.getEmptyAsNull(text) == null) {
                throw new BuildException("Você precisa definir a origem dos dados a serem formatados.  Texto de origem (atributo 'text') "
                	+ "ou caminho do arquivo de origem (atributo 'fromFile') inválidos!"
                	+ "Solução: Defina uma das propriedades.");		
        	}
        	
        	if(StringUtils.getEmptyAsNull(toFile) == null && StringUtils.getEmptyAsNull(destProperty) == null) {
                throw new BuildException("É necessário informar o destino do conteúdo a ser formatado. " 
                		+ "Você precisa definir um arquivo (atributo 'toFile') ou uma property (atributo 'destProperty')");
        	}
        	
            // matches needs the whole upper-cased value to equal ENCODE or DECODE, so "Decode"
            // passes but " decode" with a space is rejected here.
            if ( StringUtils.getEmptyAsNull(this.operation) == null || !this.operation.toUpperCase().matches("ENCODE|DECODE") ){
                throw new BuildException("Operação inválida! Atributo 'operation' é obrigatório ['encode'|'decode'].");
            }            
            
            
            String content = null;
            if(StringUtils.getEmptyAsNull(fromFile) != null) {
                File from = new File(this.fromFile);
                if(fromFile != null && !from.exists()) {
                    throw new BuildException("Arquivo de origem não encontrado: " + from.getAbsolutePath());
    			}
           	    in = new FileInputStream(from);			
                content = FileUtil.readStream(in);   
            } else {
            	content = this.text;
            }
    
        	
            // Stays null when salt is unset or empty, and KeyFormatter then receives null.
            byte[] saltbytes = null;
            if (StringUtils.getEmptyAsNull(this.salt) != null) {
            	// getBytes uses the platform default charset, so a non-ASCII salt can give
            	// different bytes on different machines.
            	saltbytes = this.salt.getBytes(); 
            }
            
            // Any value other than decode falls to encode, which the check above restricts to
            // ENCODE.
            if ("decode".equalsIgnoreCase(this.operation.trim())){
		        content = KeyFormatter.decode(content,saltbytes);
			} else {
			    content = KeyFormatter.encode(content,saltbytes);
			}
            
            if(StringUtils.getEmptyAsNull(this.destProperty) != null) {
                super.getProject().setProperty(this.destProperty, content);
            } else {
                FileUtil.writeFile(content, new File(this.toFile));
            }
        } catch (Exception e) {
        	// The validation BuildExceptions thrown above are also caught here, so callers see
        	// this generic message with the specific one only as the cause.
        	e.printStackTrace();
        	throw new BuildException("Erro ao formatar arquivo!", e);
        } finally {
            EnvironmentUtil.close(in);
        }
    }
    
    /**
     * With toFile set and destProperty unset, the write goes to a file, so getProject is never
     * reached without an Ant project.
     */
    public static void main(String[] args) {
    	KeyFormatterTask task = new KeyFormatterTask();
    	task.setFromFile(  "d:/temp/exports/S3xtB.dat" );
    	task.setToFile("d:/temp/exports/lista.properties");
    	task.setOperation("decode");
    	task.execute();
    }
    
}
