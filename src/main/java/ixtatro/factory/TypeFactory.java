package ixtatro.factory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeLiteral;

public class TypeFactory {
	
	/**
	 * Method builds a new Type based on the declaration's fully qualified name
	 * @param declaringTypeName
	 * @param ast
	 * @return Type
	 */
	public static Type buildType(Type declaringTypeName, AST ast) {
		// The binding's qualified name differs from the source text when the type was written by
		// simple name or with type arguments, for example "List<String>" against
		// "java.util.List<java.lang.String>"; such types are rebuilt from the binding instead.
		if(!declaringTypeName.resolveBinding().getQualifiedName().equals(declaringTypeName.toString())){
			return buildType(declaringTypeName.resolveBinding(), ast);
		}else if(declaringTypeName.isPrimitiveType() || declaringTypeName.isArrayType()){
			return buildType(declaringTypeName.resolveBinding(), ast);
		}else{
			// The source text already equals the qualified name here, so a dotted text such as
			// "java.util.Date" becomes a qualified name rather than a simple one.
			return ast.newSimpleType(ast.newName(declaringTypeName.toString()));
		}
	}
	
	/**
	 * Method builds a new Type based on the ITypeBinding
	 * @param typeBinding
	 * @param ast
	 * @return Type
	 */
	//NEED TO UPDATE THIS METHOD TO BE MORE GENERAL AND TO USE QUALIFIED NAME OF CLASSES INSTEAD OF SIMPLE NAME TO AVOID CLASS COLLISIONS
	@Deprecated
	public static Type buildType(ITypeBinding typeBinding, AST ast) {
		Type result = null;
		if (typeBinding.isParameterizedType()) {
			// For a parameterized binding getName() returns text such as "Map<K,V>", so cutting at
			// the first '<' leaves "Map"; only the simple name is kept.
			String typeName = typeBinding.getName().substring(0, typeBinding.getName().indexOf("<"));
			ParameterizedType type = ast.newParameterizedType(ast.newSimpleType(ast.newName(typeName)));
			for(ITypeBinding parameterize:typeBinding.getTypeArguments()){
				Type parameterizeType = buildType(parameterize, ast);
				type.typeArguments().add(parameterizeType);
			}
			result = type;
		}else if (typeBinding.isArray()) {
			// The element type is built once and given all dimensions: "int[][]" builds "int" with
			// two dimensions.
			Type elementType = buildType(typeBinding.getElementType(), ast);
			result = ast.newArrayType(elementType, typeBinding.getDimensions());
		}else if (typeBinding.isPrimitive()) {
			switch (typeBinding.getName()) {
			case "void":
				result = ast.newPrimitiveType(PrimitiveType.VOID);
				break;
			case "boolean":
				result =  ast.newPrimitiveType(PrimitiveType.BOOLEAN);
				break;
			case "char":
				result =  ast.newPrimitiveType(PrimitiveType.CHAR);
				break;
			case "byte":
				result =  ast.newPrimitiveType(PrimitiveType.BYTE);
				break;
			case "short":
				result =  ast.newPrimitiveType(PrimitiveType.SHORT);
				break;
			case "int":
				result =  ast.newPrimitiveType(PrimitiveType.INT);
				break;
			case "long":
				result =  ast.newPrimitiveType(PrimitiveType.LONG);
				break;
			case "float":
				result =  ast.newPrimitiveType(PrimitiveType.FLOAT);
				break;
			case "double":
				result =  ast.newPrimitiveType(PrimitiveType.DOUBLE);
				break;
			// An unmatched primitive name leaves result null, and null is returned.
			default:
				break;
			}
			
		}else if(typeBinding.isWildcardType()){
			// Wildcard bounds are not kept; "? extends Number" becomes a bare "?".
			result =  ast.newWildcardType();
		}else if(typeBinding.isTypeVariable()){
			// A type variable whose superclass is Object becomes "?"; otherwise it is replaced by
			// its superclass, keeping that superclass's type arguments when it is parameterized.
			if(typeBinding.getSuperclass().getName().equals("Object")){
				return ast.newWildcardType();
			}else{
				if(typeBinding.getSuperclass().isParameterizedType()){
					return buildType(typeBinding.getSuperclass(), ast);
				}else{
					return ast.newSimpleType(ast.newName(typeBinding.getSuperclass().getName()));
				}
			}
		}
		else{
			result = ast.newSimpleType(ast.newName(typeBinding.getName()));
		}
		return result;
	}
	/**
	 * 
	 * @param typeBinding
	 * @param ast
	 * @param parameterizedTypeArgumentMap
	 * @param ignoreParameterizedType set to true to ignore parameterized type or false to include it 
	 */
	public static Type buildType(ITypeBinding typeBinding, AST ast, Map<String, ITypeBinding> parameterizedTypeArgumentMap, boolean ignoreParameterizedType) {
		if(!ignoreParameterizedType){
			// Keeping type arguments is handled entirely by the three-argument builder.
			return buildType(typeBinding, ast, parameterizedTypeArgumentMap);
		}else{
			Type result = null;
			if (typeBinding.isParameterizedType()) {
				String typeName = typeBinding.getName().substring(0, typeBinding.getName().indexOf("<"));
				// All type arguments are dropped, so "Map<K,V>" becomes the raw "Map".
				Type type = ast.newSimpleType(ast.newName(typeName));
				result = type;
			}else if (typeBinding.isArray()) {
				Type elementType = buildType(typeBinding.getElementType(), ast, parameterizedTypeArgumentMap,ignoreParameterizedType);
				result = ast.newArrayType(elementType, typeBinding.getDimensions());
			}else if (typeBinding.isPrimitive()) {
				switch (typeBinding.getName()) {
				case "void":
					result = ast.newPrimitiveType(PrimitiveType.VOID);
					break;
				case "boolean":
					result =  ast.newPrimitiveType(PrimitiveType.BOOLEAN);
					break;
				case "char":
					result =  ast.newPrimitiveType(PrimitiveType.CHAR);
					break;
				case "byte":
					result =  ast.newPrimitiveType(PrimitiveType.BYTE);
					break;
				case "short":
					result =  ast.newPrimitiveType(PrimitiveType.SHORT);
					break;
				case "int":
					result =  ast.newPrimitiveType(PrimitiveType.INT);
					break;
				case "long":
					result =  ast.newPrimitiveType(PrimitiveType.LONG);
					break;
				case "float":
					result =  ast.newPrimitiveType(PrimitiveType.FLOAT);
					break;
				case "double":
					result =  ast.newPrimitiveType(PrimitiveType.DOUBLE);
					break;
				default:
					break;
				}
				
			}else{
				// Lookup is by the simple name of the binding, so a type variable "T" is replaced
				// by whatever binding the map holds under "T", using only that binding's name.
				if(parameterizedTypeArgumentMap.containsKey(typeBinding.getName())){
					ITypeBinding actualTypeBinding = parameterizedTypeArgumentMap.get(typeBinding.getName());
					result = ast.newSimpleType(ast.newName(actualTypeBinding.getName()));
					
				}else{
					result = ast.newSimpleType(ast.newName(typeBinding.getName()));
				}
				
			}
			return result;
		}
	}
	/**
	 * @deprecated
	 * This method is used to build a method return type assuming that all parameterized type arguments will be replaced (through the hierarchy) by a specific concrete type
	 * @param typeBinding
	 * @param ast
	 * @param parameterizedTypeArgumentMap
	 */
	@Deprecated
	public static Type buildType(ITypeBinding typeBinding, AST ast, Map<String, ITypeBinding> parameterizedTypeArgumentMap) {
		Type result = null;
		if (typeBinding.isParameterizedType()) {
			String typeName = typeBinding.getName().substring(0, typeBinding.getName().indexOf("<"));
			ParameterizedType type = ast.newParameterizedType(ast.newSimpleType(ast.newName(typeName)));
			for(ITypeBinding parameterize:typeBinding.getTypeArguments()){
				Type parameterizeType = buildType(parameterize, ast, parameterizedTypeArgumentMap);
				type.typeArguments().add(parameterizeType);
			}
			result = type;
		}else if (typeBinding.isArray()) {
			Type elementType = buildType(typeBinding.getElementType(), ast, parameterizedTypeArgumentMap);
			result = ast.newArrayType(elementType, typeBinding.getDimensions());
		}else if (typeBinding.isPrimitive()) {
			switch (typeBinding.getName()) {
			case "void":
				result = ast.newPrimitiveType(PrimitiveType.VOID);
				break;
			case "boolean":
				result =  ast.newPrimitiveType(PrimitiveType.BOOLEAN);
				break;
			case "char":
				result =  ast.newPrimitiveType(PrimitiveType.CHAR);
				break;
			case "byte":
				result =  ast.newPrimitiveType(PrimitiveType.BYTE);
				break;
			case "short":
				result =  ast.newPrimitiveType(PrimitiveType.SHORT);
				break;
			case "int":
				result =  ast.newPrimitiveType(PrimitiveType.INT);
				break;
			case "long":
				result =  ast.newPrimitiveType(PrimitiveType.LONG);
				break;
			case "float":
				result =  ast.newPrimitiveType(PrimitiveType.FLOAT);
				break;
			case "double":
				result =  ast.newPrimitiveType(PrimitiveType.DOUBLE);
				break;
			default:
				break;
			}
			
		}else if(typeBinding.isWildcardType()){
			result =  ast.newWildcardType();
		}else{
			// Type variables are substituted through the map and the substitute is built again, so
			// chains of variables resolve until a name is not in the map.
			if(parameterizedTypeArgumentMap.containsKey(typeBinding.getName())){
				ITypeBinding actualTypeBinding = parameterizedTypeArgumentMap.get(typeBinding.getName());
				// A substitute named "T", or named as the variable it stands for, goes through the
				// two-argument builder; looking it up in the map again would repeat the same
				// lookup without end.
				if(actualTypeBinding.getName().equals("T") || actualTypeBinding.getName().equals(typeBinding.getName())){
					return buildType(actualTypeBinding, ast);
				}else{
					return buildType(actualTypeBinding, ast, parameterizedTypeArgumentMap);
				}
			}else{
				result = ast.newSimpleType(ast.newName(typeBinding.getName()));
			}
		}
		return result;
	}
	/**
	 * This method builds a Type for replacing the parent type of the original type
	 * based on the test child type key. If the original test child type key matches the
	 * test child type key built for the test file under analysis, then the 
	 * test parent variable declaration will be built as an instance of the parent type.  
	 * It assumes originalType is an instance of a contextTypeDeclaration. 
	 * @param parentType
	 * @param originalType
	 * @param testChildClassTypeKey
	 * @param ast
	 */
	@Deprecated
	public static Type buildConcreteParentTypeFromOriginalType(Type parentType, Type originalType, String testChildClassTypeKey, AST ast){
		
		// The declaration key ignores type arguments, so every parameterization of the test child
		// class matches.
		if(originalType.resolveBinding().getTypeDeclaration().getKey().equals(testChildClassTypeKey)){
			if(originalType.isParameterizedType()){
				// The cast requires parentType to be built as a ParameterizedType, which holds
				// when its binding is parameterized.
				ParameterizedType replacedType = (ParameterizedType)buildType(parentType, ast);
				List<Type> newTypeArguments = new ArrayList<Type>();
				for(int i=0; i<((ParameterizedType)originalType).typeArguments().size();i++){
					Type originalTypeArgument = (Type)((ParameterizedType)originalType).typeArguments().get(i);
					Type parentTypeArgument = (Type)((ParameterizedType)parentType).typeArguments().get(i);
					//after the method below returns, typeArgument should contain the correct type
					newTypeArguments.add(buildConcreteParentTypeFromOriginalType(parentTypeArgument, originalTypeArgument, testChildClassTypeKey, ast));
				}
				// The arguments built from parentType are replaced by the recursively computed
				// ones, so argument count follows originalType.
				replacedType.typeArguments().clear();
				replacedType.typeArguments().addAll(newTypeArguments);
				return replacedType;
			}else{
				return buildType(parentType, ast);
			}
		}else{
			
			// A node from another AST cannot be attached to this one, so unmatched types are
			// copied into ast.
			return (Type)ASTNode.copySubtree(ast, originalType);
		}
	}
	
	/**
	 * This method builds a Type for replacing the parent type of the original type
	 * based on the test child type key. If the original test child type key matches the
	 * test child type key built for the test file under analysis, then the 
	 * test parent variable declaration will be built as an instance of the parent type.  
	 * It assumes concreteTypeBinding is an instance of a contextTypeDeclaration (normally its an instance of a test child class and the parent match the parameterizedType). 
	 * @param parameterizedType
	 * @param concreteTypeBinding
	 * @param testChildClassTypeKey
	 * @param ast
	 */
	public static Type buildConcreteParentTypeFromOriginalType(Type parameterizedType, ITypeBinding concreteTypeBinding, String testChildClassTypeKey, AST ast){
		
		if(concreteTypeBinding.getTypeDeclaration().getKey().equals(testChildClassTypeKey)){
			if(concreteTypeBinding.isParameterizedType()){
				ParameterizedType replacedType = (ParameterizedType)buildType(parameterizedType, ast);
				List<Type> newTypeArguments = new ArrayList<Type>();
				for(int i=0; i<concreteTypeBinding.getTypeArguments().length;i++){
					ITypeBinding concreteParameterizedTypeArgument = concreteTypeBinding.getTypeArguments()[i];
					
					// Arguments are paired by position, so parameterizedType must be a
					// ParameterizedType with at least as many type arguments as the binding.
					Type parameterizedTypeArgument = (Type)((ParameterizedType)parameterizedType).typeArguments().get(i);
					//after the method below returns, typeArgument should contain the correct type
					newTypeArguments.add(buildConcreteParentTypeFromOriginalType(parameterizedTypeArgument, concreteParameterizedTypeArgument, testChildClassTypeKey, ast));
				}
				replacedType.typeArguments().clear();
				replacedType.typeArguments().addAll(newTypeArguments);
				return replacedType;
			}else{
				return buildType(parameterizedType, ast);
			}
		}else{
			
			// Unmatched bindings are rebuilt from the binding itself.
			return buildType(concreteTypeBinding, ast);
		}
	}
	
	/**
	 * Builds a type literal (Name.class) from the binding, dropping any type arguments
	 * @param typeBinding
	 * @param ast
	 */
	public static TypeLiteral createTypeLiteral(ITypeBinding typeBinding, AST ast){
		TypeLiteral typeLiteral = ast.newTypeLiteral();
		if(typeBinding.isParameterizedType()){
			// A class literal cannot carry type arguments, so "List<String>" yields "List.class".
			String typeName = typeBinding.getName().substring(0, typeBinding.getName().indexOf("<"));
			typeLiteral.setType(ast.newSimpleType(ast.newName(typeName)));
		}else{
			// Primitive and array types are built as such, e.g. int.class or String[].class.
			typeLiteral.setType(buildType(typeBinding, ast));
		}
		return typeLiteral;
	}
	
	/**
	 * Builds a type literal (Name.class) from the type, dropping any type arguments
	 * @param type
	 * @param ast
	 */
	public static TypeLiteral createTypeLiteral(Type type, AST ast){
		TypeLiteral typeLiteral = ast.newTypeLiteral();
		if(type.isParameterizedType()){
			// The name is taken from the node's source text, so a qualified text stays qualified.
			String typeName = type.toString().substring(0, type.toString().indexOf("<"));
			typeLiteral.setType(ast.newSimpleType(ast.newName(typeName)));
		}else{
			typeLiteral.setType(ast.newSimpleType(ast.newName(type.toString())));
		}
		return typeLiteral;
	}

}
