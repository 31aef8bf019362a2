/*
 * Converts an OWL ontology file into a JSON graph of nodes, relations and namespace prefixes.
 * Classes, individuals, synonym annotation values and data properties become nodes, each keyed by
 * IRI. Relations are then derived from subclass, class-assertion, synonym, equivalence and
 * data-property-domain axioms, with endpoints looked up in that node map. The single counter
 * `lastId` numbers the nodes first and then the relations, so ids never overlap. The result is
 * pretty-printed to the output path given as the second argument, or to a temp file whose path is
 * printed.
 */
package reply.utils.converters

import java.io.File
import java.nio.file.{Files, Paths, StandardOpenOption}

import org.semanticweb.owlapi.model._
import org.semanticweb.owlapi.search.EntitySearcher
import org.semanticweb.owlapi.vocab.OWLRDFVocabulary
import play.api.libs.json.Json
import uk.ac.manchester.cs.owl.owlapi.OWLLiteralImplDouble

import scala.collection.JavaConversions._

case class Node(id: Int, name: String, positionX: Double, positionY: Double)
case class Relation(id: Int, name: String, sourceNodeId: Int, destinationNodeId: Int, weight: Double)

// Takes an OWL file and transforms it into a JSON file in a specific format.
object OWL2ONT {

  def main(args: Array[String]) {
    System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "ERROR"); // deactivate logs

    // Check if filename was passed in command line
    assert(args.length >= 1, "Input filename required")

    // Get file with .owl passed as first argument - fail if not found
    val sourceFile = new File(args(0))
    val ontology = owlOntologyManager.loadOntologyFromOntologyDocument(sourceFile)

    // Value of the first annotation with the given property, if it is a double literal; 0.0 otherwise
    def doubleAnnotationExtractor(annotations: java.util.Set[OWLAnnotation], property: OWLAnnotationProperty) = {
      // Only a literal stored as `OWLLiteralImplDouble` matches, so an integer or string value
      // yields 0.0. With several matching annotations, whichever the set iterates first wins.
      annotations filter { _.getProperty == property} map { _.getValue } headOption match {
        case Some(literal: OWLLiteralImplDouble) => literal.parseDouble
        case _ => 0.0
      }
    }

    // Extract the positions of a node in the ontology visualization from the node's annotations.
    def positionsExtractor(entity: OWLEntity): (Double, Double) = {
      val annotations = EntitySearcher.getAnnotations(entity, ontology).toSet
      (doubleAnnotationExtractor(annotations, positionXAnnotation), doubleAnnotationExtractor(annotations, positionYAnnotation))
    }

    // A single counter shared by every node and relation builder below. Node ids run 1..N in the
    // order classes, individuals, synonyms, data properties; relation ids continue from N.
    var lastId = 0

    // Classes as nodes
    val classes = ontology.getClassesInSignature() map { owlClass: OWLClass =>
      lastId += 1
      val (x, y) = positionsExtractor(owlClass)
      owlClass.getIRI -> Node(id = lastId, name = beautifulIriExtractor(owlClass, ontology), positionX = x, positionY = y)
    }

    // Individuals as nodes
    val individuals = ontology.getIndividualsInSignature() map { individual: OWLNamedIndividual =>
      lastId += 1
      val (x, y) = positionsExtractor(individual)
      individual.getIRI -> Node(id = lastId, name = beautifulIriExtractor(individual, ontology), positionX = x, positionY = y)
    }

    // hasSynonym values as nodes
    val synonyms = ontology.getClassesInSignature() flatMap { owlClass: OWLClass =>
      EntitySearcher.getAnnotations(owlClass, ontology, hasSynonymAnnotation) map { ann: OWLAnnotation =>
        lastId += 1
        val iri = owlClass.getIRI.getNamespace + ann.getValue.asInstanceOf[OWLLiteral].getLiteral
        IRI.create(iri) -> Node(id = lastId, name = iri, positionX = 0, positionY = 0)
      }
    }

    // Data properties as nodes
    val dataProperties = ontology.getDataPropertiesInSignature() map { dataProperty: OWLDataProperty =>
      lastId += 1
      val (x, y) = positionsExtractor(dataProperty)
      dataProperty.getIRI -> Node(id = lastId, name = beautifulIriExtractor(dataProperty, ontology), positionX = x, positionY = y)
    }

    // Keys collide only if one IRI lands in several groups; the later group's entry is the one
    // kept.
    val nodes: Map[IRI, Node] = (classes ++ individuals ++ synonyms ++ dataProperties).toMap

    // Prefixes map
    val prefixOWLOntologyFormat = owlOntologyManager.getOntologyFormat(ontology).asPrefixOWLOntologyFormat
    // `get()` throws if the ontology has no IRI, so the conversion needs a named ontology.
    val ontologyIri = ontology.getOntologyID.getOntologyIRI.get().toString
    // Registers the ontology IRI as its own prefix; `jsonizeNamespace` later strips the trailing
    // colon, so its JSON key is the IRI itself.
    val namespaces = prefixOWLOntologyFormat.getPrefixName2PrefixMap.toMap + ((ontologyIri + ":") -> ontologyIri)

    // Collect Relations

    // Extract relations realized with SubClassOf axiom
    def subClassRelation(owlClass: OWLClass, subClassAxiom: OWLSubClassOfAxiom): Iterable[Relation] = {
      subClassAxiom.getSuperClass match {
        case superClass: OWLClass =>
          Some(Relation(id = -1,
            name = OWLRDFVocabulary.RDFS_SUBCLASS_OF.getIRI.toString,
            sourceNodeId = nodes(owlClass.getIRI).id,
            destinationNodeId = nodes(superClass.getIRI).id,
            weight = doubleAnnotationExtractor(subClassAxiom.getAnnotations, weightAnnotation)
          ))
        case someRes: OWLObjectSomeValuesFrom =>
          val property = someRes.getProperty
          val filler = someRes.getFiller
          // Only a named property with a named class filler maps onto two nodes; any other
          // restriction is reported and skipped.
          if(!property.isAnonymous && !filler.isAnonymous) {
            Some(Relation(id = -1,
              name = beautifulIriExtractor(property.asOWLObjectProperty, ontology),
              sourceNodeId = nodes(owlClass.getIRI).id,
              destinationNodeId = nodes(filler.asOWLClass.getIRI).id,
              weight = doubleAnnotationExtractor(subClassAxiom.getAnnotations, weightAnnotation)
            ))
          } else {
            println("Unsupported `OWLObjectSomeValuesFrom` restriction " + someRes)
            None
          }
        case _ =>
          None
      }
    }

    // Extract relations realized with ClassAssertion axiom
    def classAssertionRelation(owlClass: OWLClass, classAssertionAxiom: OWLClassAssertionAxiom): Iterable[Relation] = {
      classAssertionAxiom.getIndividual match {
        // Anonymous individuals have no node and yield no relation; the edge points from the
        // individual to its class.
        case individual: OWLNamedIndividual =>
          Some(Relation(id = -1,
            name = isInstanceOfRelationName,
            sourceNodeId = nodes(individual.getIRI).id,
            destinationNodeId = nodes(owlClass.getIRI).id,
            weight = doubleAnnotationExtractor(classAssertionAxiom.getAnnotations, weightAnnotation)
          ))
        case _ =>
          None
      }
    }

    // Extract relations realized with Annotation
    def annotationRelation(owlClass: OWLClass, value: OWLAnnotationValue): Iterable[Relation] = {
      value match {
        case literal: OWLLiteral =>
          val iri = owlClass.getIRI.getNamespace + literal.getLiteral
          Some(Relation(id = -1,
            name = hasSynonymAnnotation.getIRI.toString,
            sourceNodeId = nodes(owlClass.getIRI).id,
            destinationNodeId = nodes(IRI.create(iri)).id,
            weight = 0
          ))
        case _ =>
          None
      }
    }

    // Extract relations realized with EquivalentToClasses axiom
    def equivalentRelation(list: List[OWLClass]): Iterable[Relation] = {
      // Links the head to every later element. Fed the `tails` of a sorted list [A, B, C], it gets
      // [A,B,C], [B,C], [C] and [], giving A→B, A→C, B→C, so each pair appears once.
      list match {
        case List() => None
        case h :: t => t.map { tVal =>
          Relation(id = -1,
            name = equivalentToRelationName,
            sourceNodeId = nodes(h.getIRI).id,
            destinationNodeId = nodes(tVal.getIRI).id,
            weight = 0
          )
        }
      }
    }

    // Extract relations realized with DataPropertyDomain axiom
    def dataPropertyRelation(dataProperty: OWLDataProperty): Iterable[Relation] = {
      EntitySearcher.getDomains(dataProperty, ontology).collect {
        // Anonymous class expressions used as domains are dropped; each named domain gives an edge
        // from the data property's node to the class.
        case domain if !domain.isAnonymous =>
          Relation(id = -1,
            name = aPartOfRelationName,
            sourceNodeId = nodes(dataProperty.getIRI).id,
            destinationNodeId = nodes(domain.asOWLClass.getIRI).id,
            weight = 0
          )
      }
    }

    // We now collect all relations
    val unnumberedRelations = ontology.getClassesInSignature() flatMap { owlClass: OWLClass =>
      // Extract relations starting from an axiom under a Subclass node
      val subClassRelations = ontology.getSubClassAxiomsForSubClass(owlClass) flatMap { subClassAxiom: OWLSubClassOfAxiom =>
        subClassRelation(owlClass, subClassAxiom)
      }

      // Extract relations starting from an axiom under a ClassAssertion node
      val classAssertionRelations = ontology.getClassAssertionAxioms(owlClass) flatMap { classAssertionAxiom: OWLClassAssertionAxiom =>
        classAssertionRelation(owlClass, classAssertionAxiom)
      }

      // Extract relations starting from an annotation under a Declaration node
      val annotationRelations = ontology.getClassesInSignature() flatMap { c: OWLClass =>
        EntitySearcher.getAnnotations(c, ontology, hasSynonymAnnotation).map(_.getValue) flatMap { value: OWLAnnotationValue =>
          annotationRelation(c, value)
        }
      }

      val equivalentRelations = ontology.getClassesInSignature() flatMap {
        c: OWLClass => ontology.getEquivalentClassesAxioms(c)
      } flatMap { equivalentClassAxiom: OWLEquivalentClassesAxiom =>
        // Sorting by IRI fixes the direction: the alphabetically earlier class is always the
        // source.
        equivalentClassAxiom.getClassesInSignature.toList.sortBy(_.getIRI.toString).tails flatMap equivalentRelation
      }

      val dataPropertyRelations = ontology.getDataPropertiesInSignature() flatMap dataPropertyRelation

      subClassRelations ++ classAssertionRelations ++ annotationRelations ++ (equivalentRelations ++ dataPropertyRelations)
    }

    // Assign an ID to each relation
    val relations = unnumberedRelations.toSeq map { r: Relation =>
      lastId += 1
      r.copy(id = lastId)
    }

    // We now have all nodes in the `nodes` map and all relations in the `relations` sequence.

    def jsonizeNamespace(namespace: (String, String)): play.api.libs.json.JsObject = namespace match {
      // Prefix names end in a colon: the bare ":" prefix becomes "default", and "owl:" becomes
      // "owl".
      case (k, v) => Json.obj((if (k == ":") "default" else k.init) -> v)
    }

    def jsonizeNode(node: Node): play.api.libs.json.JsObject = {
      val namespaceSeparatorIndex = node.name.lastIndexOf('#')
      Json.obj(
        "id" -> node.id.toString,
        "namespace" -> node.name.take(namespaceSeparatorIndex), // split between namespace and name
        "name" -> node.name.drop(namespaceSeparatorIndex + 1),
        "position_x" -> node.positionX,
        "position_y" -> node.positionY
      )
    }

    def jsonizeRelation(r: Relation): play.api.libs.json.JsObject = {
      val namespaceSeparatorIndex = r.name.lastIndexOf('#')
      Json.obj(
        "attributes" -> Json.obj("Weight" -> r.weight.toString),
        "destination_node_id" -> r.destinationNodeId.toString,
        "id" -> r.id.toString,
        "namespace" -> r.name.take(namespaceSeparatorIndex),
        "name" -> r.name.drop(namespaceSeparatorIndex + 1),
        "source_node_id" -> r.sourceNodeId.toString
      )
    }

    // Export to JSON file
    val json = Json.obj(
      "last_id" -> lastId.toString,
      "namespaces" -> namespaces.map(jsonizeNamespace).fold(Json.obj())(_ ++ _),
      "nodes" -> nodes.map { case (_, node) => jsonizeNode(node) },
      "relations" -> relations.map(jsonizeRelation),

      // List of relation names
      "relationNames" -> relations.map{r => r.name}.distinct
    )

    // Run `OWL2ONT <input.owl> <output.json>` to save the output to a file.
    if(args.isDefinedAt(1)) {
      val destinationFile = new File(args(1))
      // Truncating keeps any longer previous content from surviving after the new JSON.
      Files.write(Paths.get(destinationFile.getAbsolutePath), Json.prettyPrint(json).getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
    } else {
      // `createTempFile` already creates an empty file, so no truncation is needed. The path is
      // printed without a newline, so a caller reading stdout gets the path alone.
      val destinationFile = File.createTempFile("converters", ".tmp")
      Files.write(Paths.get(destinationFile.getAbsolutePath), Json.prettyPrint(json).getBytes("UTF-8"), StandardOpenOption.CREATE)
      print(destinationFile.getAbsolutePath)
    }
  }
}
