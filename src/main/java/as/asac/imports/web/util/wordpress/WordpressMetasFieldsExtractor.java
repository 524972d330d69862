/*
 * Classifies metadata field names such as _0_item_25_title as leaves or parents once, in the
 * constructor, and then answers lookups from the stored map. A field is a leaf when no other
 * field's counter-free name extends its own counter-free name by an underscore and more text. For
 * a leaf, the last semantic part of its name is stored; parents and names with no parts map to
 * null.
 */
package as.asac.imports.web.util.wordpress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extrae campos semánticos desde nombres tipo _0_item_25_title
 * y construye relaciones jerárquicas válidas.
 */
public class WordpressMetasFieldsExtractor {

	private final Set<String> allFields;
	private final Set<String> leaves;
	private final Map<String, String> fieldToLeaf;

	public WordpressMetasFieldsExtractor(List<String> fields) {
		this.allFields = new HashSet<>(fields);
		this.leaves = new HashSet<>();
		this.fieldToLeaf = new HashMap<>();
		processFields();
	}

	/**
	 * Procesa todos los campos, detecta hojas semánticas reales.
	 */
	private void processFields() {

		for (String field : allFields) {

			String baseField = reconstructBaseField(field);

			// Compares against every field, itself included, but a field never counts as its own
			// child, since no string starts with itself plus an underscore. Example: bases item
			// and item_title make _0_item a parent and leave _0_item_25_title a leaf with value
			// title.
			boolean hasChild = allFields.stream().anyMatch(f -> reconstructBaseField(f).startsWith(baseField + "_"));

			if (!hasChild) {

				List<String> parts = extractSemanticParts(field);

				if (!parts.isEmpty()) {
					String leaf = parts.get(parts.size() - 1);
					leaves.add(leaf);
					fieldToLeaf.put(field, leaf);
				} else {
					fieldToLeaf.put(field, null);
				}

			} else {
				fieldToLeaf.put(field, null);
			}
		}
	}

	/**
	 * Devuelve el nombre de la hoja semántica si el campo es hoja real.
	 */
	public String getLeaf(String fieldName) {
		// Returns null both for parents and for names never passed to the constructor, so callers
		// cannot tell those apart.
		return fieldToLeaf.getOrDefault(fieldName, null);
	}

	/**
	 * Extrae partes semánticas ignorando contadores.
	 * Ej: _0_item_25_title → [item, title]
	 */
	public static List<String> extractSemanticParts(String fieldName) {

		String[] parts = fieldName.split("_");

		boolean hasCounter = Arrays.stream(parts).anyMatch(part -> part.matches("\\d+"));

		// When any counter is present, the first segment is skipped; for the leading-underscore
		// form, that segment is the empty text before the first underscore.
		int startIndex = hasCounter ? 1 : 0;

		List<String> semanticParts = new ArrayList<>();
		StringBuilder current = new StringBuilder();

		for (int i = startIndex; i < parts.length; i++) {

			String p = parts[i];

			if (p.matches("\\d+")) {
				if (current.length() > 0) {
					semanticParts.add(current.toString());
					current.setLength(0);
				}
			} else {
				if (current.length() > 0) {
					current.append("_");
				}
				current.append(p);
			}
		}

		if (current.length() > 0) {
			semanticParts.add(current.toString());
		}

		return semanticParts;
	}

	/**
	 * Reconstrucción del nombre base sin contadores.
	 */
	private static String reconstructBaseField(String fieldName) {

		String[] parts = fieldName.split("_");

		StringBuilder sb = new StringBuilder();

		for (String p : parts) {
			if (!p.matches("\\d+")) {
				if (sb.length() > 0) {
					sb.append("_");
				}
				sb.append(p);
			}
		}

		return sb.toString();
	}
}
