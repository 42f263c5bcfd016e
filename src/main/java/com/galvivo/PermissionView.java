/*
 * Value types and a callback for describing permissions to a user. Each PermissionViewUnitData
 * pairs display text with a native permission name and a category. PermissionViewData bundles
 * intro text with two such arrays, permissions and commons. PermissionViewDataListener hands a
 * ResultAPI and the assembled data to its caller in a single call.
 */
package com.galvivo;

public class PermissionView {
	public static final String TAG = "PermissionView";

	/**
	 * Each constant carries an explicit id that differs from its ordinal: Camera has ordinal 0 but
	 * id 1, and Other has ordinal 9 but id 99999.
	 */
	public enum PermissionCategory {
		Camera(1),
		Contacts(2),
		Location(3),
		Microphone(4),
		Phone(5),
		Photo(6),
		Push(7),
		Storage(8),
		Common(9),
		Other(99999);

		public final int id;

		PermissionCategory(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	public static class PermissionViewData {
		public String contents;
		/**
		 * toString walks both arrays, so both must be non-null; an empty array adds nothing.
		 */
		public PermissionViewUnitData[] permissions, commons;

		public PermissionViewData(String contents, PermissionViewUnitData[] permissions, PermissionViewUnitData[] commons) {
			this.contents = contents;
			this.permissions = permissions;
			this.commons = commons;
		}

		public String getContents() { return contents; }
		public PermissionViewUnitData[] getPermissions() { return permissions; }
		public PermissionViewUnitData[] getCommons() { return commons; }

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("\n==== PermissionViewData ====\n");
			// A null contents field is appended as the text "null".
			sb.append("\n").append(contents).append("\n");

			for (PermissionViewUnitData vo : permissions) {
				sb.append("\n").append(vo.title).append("\n");
				sb.append(vo.contents).append("\n");
				sb.append(vo.nativePermissionName).append("\n");
				// The category is appended under its constant name, not its numeric id.
				sb.append(vo.permissionCategory).append("\n");
			}

			for (PermissionViewUnitData vo : commons) {
				sb.append("\n").append(vo.title).append("\n");
				sb.append(vo.contents).append("\n");
				sb.append(vo.nativePermissionName).append("\n");
				sb.append(vo.permissionCategory).append("\n");
			}

			return sb.toString();
		}
	}

	public static class PermissionViewUnitData {
		public String title;
		public String contents;
		public String nativePermissionName;
		public PermissionCategory permissionCategory;

		public PermissionViewUnitData(String title, String contents, String nativePermissionName, PermissionCategory permissionCategory) {
			this.title = title;
			this.contents = contents;
			this.nativePermissionName = nativePermissionName;
			this.permissionCategory = permissionCategory;

		}

		public String getTitle() { return title; }
		public String getContents() { return contents; }
		public String getNativePermissionName() { return nativePermissionName; }
		public PermissionCategory getPermissionCategory() { return permissionCategory; }
	}
	
	public interface PermissionViewDataListener {
		void onPermissionViewData(ResultAPI result, PermissionViewData permissionViewData);
	}
	
}
