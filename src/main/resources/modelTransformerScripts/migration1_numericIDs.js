// Visual model version 1: every rule has a numeric id
(function (json) {
  var model = JSON.parse(json);
  if ((model.version || 0) >= 1) return json;
  (model.rules || []).forEach(function (rule, i) {
    var id = Number(rule.id);
    rule.id = rule.id == null || isNaN(id) ? i + 1 : id;
  });
  model.version = 1;
  return JSON.stringify(model);
})
